/*
 * Drives the teleprompter recording page: a CameraX preview with a beauty effect, a movable and
 * resizable text box that scrolls while recording, a countdown, and video capture to a file.
 * Tapping record asks the view model to prepare, then starts a countdown job that ends by calling
 * startActualRecording. That call starts a CameraX recording whose events update the view model's
 * recording, pause and stop state. This state returns as isRecording and isPaused, which gate the
 * scroll animation, the back key, the top-bar buttons, and the effect that stops any recording and
 * rewinds the text once recording ends. Camera binding reruns when permission, lens or quality
 * changes.
 */
package com.xu.vt.ui.screens

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Surface
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.xu.vt.beauty.core.BeautyState
import com.xu.vt.beauty.core.NoOpBeautyProcessor
import com.xu.vt.beauty.impl.GpuPixelBeautyProcessor
import com.xu.vt.beauty.pipeline.BeautyEffectFactory
import com.xu.vt.data.SettingsManager
import com.xu.vt.model.RecordingSettings
import com.xu.vt.viewmodel.RecorderViewModel
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 字体选项：fontFamilyIndex 对应的系统字体 */
private val fontOptions = listOf("默认" to FontFamily.Default, "衬线" to FontFamily.Serif, "无衬线" to FontFamily.SansSerif, "等宽" to FontFamily.Monospace)

/** 画质选项：videoQualityIndex 对应的 CameraX 画质 */
private val qualityOptions = listOf("标清" to Quality.SD, "高清" to Quality.HD, "超清" to Quality.FHD)

/** 美颜 GL 处理线程，全进程共用一个 */
private val beautyExecutor by lazy { Executors.newSingleThreadExecutor() }

/**
 * The same array serves the request made on entering the screen and the one made when record is
 * tapped without camera access; it holds three permissions on API 28 and below and two otherwise.
 */
private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) +
    // Before Android 10 a recording is saved by its path in the public Movies folder.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else emptyArray()

/** 倒计时每秒的短振动 */
internal fun vibrateTick(vibrator: Vibrator) {
    // API 26 and above use a 50 ms one-shot effect at default amplitude; older devices use the
    // deprecated millisecond overload for the same length.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(50)
    }
}

/**
 * 录制页：相机预览 + 可移动、可缩放的提词框，3-2-1 倒计时后开始录制，录制中提词匀速滚动。
 */
@Composable
fun RecordScreen(viewModel: RecorderViewModel, onNavigatePrompts: () -> Unit, onEdit: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val settings by viewModel.settings.collectAsState()
    val scrollText by viewModel.scrollText.collectAsState()
    val isRecording by viewModel.isRecording.collectAsState()
    val isPaused by viewModel.isRecordingPaused.collectAsState()
    val duration by viewModel.recordingDuration.collectAsState()
    val showSettings by viewModel.showSettings.collectAsState()
    var showBeauty by remember { mutableStateOf(false) }

    // 美颜状态从已保存的设置恢复
    val beautyState = remember {
        // Restored once from settings.value at first composition; the same instance is then given
        // to BeautyEffectFactory on every camera bind and to BeautyPanel.
        BeautyState().apply {
            val s = viewModel.settings.value
            restore(s.beautyEnabled, s.beautySmooth, s.beautyWhiten, s.beautyRuddy, s.beautySlim, s.beautyEnlarge,
                s.beautyLipstick, s.beautyBlusher, s.beautyContrast, s.beautySaturation, s.beautyExposure)
        }
    }

    // ===== 权限 =====
    fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
    // Seeded from the current grant and changed only by the permission result; turning true reruns
    // the camera binding effect below.
    var hasCamera by remember { mutableStateOf(granted(Manifest.permission.CAMERA)) }
    // Any denial, audio included, shows the message, but only the camera result decides hasCamera;
    // without the audio grant a recording still starts, only without sound.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        hasCamera = result[Manifest.permission.CAMERA] == true
        if (result.values.any { !it }) viewModel.showMessage("需要相机和麦克风权限才能录制")
    }
    LaunchedEffect(Unit) {
        // Requests only when at least one permission is missing, once per entry into the screen.
        if (!permissions.all { granted(it) }) permissionLauncher.launch(permissions)
    }

    // ===== 相机 =====
    val previewView = remember { PreviewView(context) }
    // Front lens by default; switching it reruns the binding effect, which unbinds everything
    // first.
    var lensFacing by remember { mutableIntStateOf(CameraSelector.LENS_FACING_FRONT) }
    // Null while unbound or rebinding; startActualRecording treats null as a camera that is not
    // ready and retries.
    val videoCapture = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val currentRecording = remember { mutableStateOf<Recording?>(null) }
    // Reruns whenever camera permission, lens or quality index changes; without permission it
    // leaves the current binding as it is.
    LaunchedEffect(hasCamera, lensFacing, settings.videoQualityIndex) {
        if (!hasCamera) return@LaunchedEffect
        // Cleared before binding, so a recording started in the meantime finds no capture and
        // takes the retry path instead of using the previous capture.
        videoCapture.value = null
        // 在主线程绑定相机；无可用相机时其余界面照常可用
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val provider = future.get()
                // unbindAll leaves only the group below bound to the lifecycle, replacing any
                // earlier lens or quality.
                provider.unbindAll()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // An index outside the list falls back to entry 1: index 2 gives FHD, while index
                // 5 gives HD.
                val quality = qualityOptions.getOrElse(settings.videoQualityIndex) { qualityOptions[1] }.second
                // If the chosen quality is unsupported, CameraX tries lower qualities first and
                // then higher ones, so FHD falls to HD, then SD.
                val recorder = Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality)))
                    .build()
                val capture = VideoCapture.withOutput(recorder)
                // When SettingsManager.isGpuPixelDisabled is set, NoOpBeautyProcessor is used, so
                // an effect is still added to the group either way.
                val processor = if (SettingsManager.isGpuPixelDisabled) NoOpBeautyProcessor() else GpuPixelBeautyProcessor()
                val effect = BeautyEffectFactory.create(processor, beautyState, beautyExecutor, context)
                val group = UseCaseGroup.Builder().addUseCase(preview).addUseCase(capture).addEffect(effect).build()
                val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
                provider.bindToLifecycle(lifecycleOwner, selector, group)
                // Published only after bindToLifecycle returns, so a non-null capture always
                // belongs to a bound group.
                videoCapture.value = capture
            } catch (e: Exception) {
                // Any exception from the provider or from binding is caught here and leaves
                // videoCapture null.
                viewModel.showMessage("无法打开相机")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    // ===== 设备方向 → 录制旋转角度 =====
    val deviceOrientation = remember { mutableStateOf(0) }
    // deviceOrientation is handed to the listener and read by startActualRecording; the returned
    // disposer runs when the screen leaves composition.
    DisposableEffect(Unit) {
        val listener = RecordScreenOrientationListener(context, deviceOrientation)
        listener.enable()
        OrientationListenerDisposer(listener)
    }

    // ===== 状态栏：录制页沉浸显示，离开时恢复 =====
    DisposableEffect(Unit) {
        // If the context is not an Activity, window and controller are null and every window
        // change below is skipped.
        val window = (context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // The current color, fitsSystemWindows and light-status-bar flag are captured before the
        // changes that follow, so the restorer receives the values from before this screen's
        // changes.
        val restorer = StatusBarRestorer(
            window, window?.statusBarColor ?: 0, window?.decorView?.fitsSystemWindows ?: false,
            controller, controller?.isAppearanceLightStatusBars ?: false
        )
        window?.statusBarColor = android.graphics.Color.BLACK
        window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
        controller?.isAppearanceLightStatusBars = false
        controller?.hide(WindowInsetsCompat.Type.navigationBars())
        restorer
    }

    // 离开页面时停止录制并释放美颜
    DisposableEffect(Unit) { RecordingDisposer(currentRecording) }

    // 消息以 Toast 显示
    LaunchedEffect(Unit) { viewModel.message.collect(ToastMessageCollector(context, viewModel)) }

    // 录制中按返回键不离开页面
    BackHandler(enabled = isRecording) { viewModel.showMessage("正在录制，请先停止录制") }

    // ===== 提词滚动 =====
    val scrollState = rememberScrollState()
    // scrollAnim holds the target scroll position in pixels; every change of its value goes to
    // scrollToFraction together with scrollState, so the text follows the animation.
    val scrollAnim = remember { Animatable(0f) }
    // Incrementing jumpCount restarts the scroll effect from wherever scrollState now is, for
    // example after a tap resume or a slider release.
    val jumpCount = remember { mutableStateOf(0) }
    var scrollPaused by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { snapshotFlow { scrollAnim.value }.collect { scrollToFraction(scrollState, it) } }
    LaunchedEffect(Unit) {
        // Each isRecordingPaused value is handed to collectPause together with scrollPaused as
        // read at that emission.
        viewModel.isRecordingPaused.collect { collectPause(this, it, scrollPaused, scrollState, scrollAnim, jumpCount) }
    }
    // scrollSpeed is taken as dp per second: 30 at density 2.0 gives 60 px/s.
    val speedPx = with(density) { settings.scrollSpeed.dp.toPx() }
    LaunchedEffect(isRecording, jumpCount.value, speedPx) {
        // Returns without animating when not recording, when the recorder is paused or when the
        // user paused the scroll; a change of speed cancels the running animation and restarts
        // from the current position.
        if (!isRecording || viewModel.isRecordingPaused.value || scrollPaused) return@LaunchedEffect
        // Snapping to scrollState first picks up any manual drag or slider jump made while the
        // animation was stopped.
        scrollAnim.snapTo(scrollState.value.toFloat())
        val target = scrollState.maxValue.toFloat()
        val remaining = target - scrollAnim.value
        // The duration in ms is remaining / speed × 1000 with linear easing, so 1200 px left at 60
        // px/s takes 20000 ms; nothing runs once the end is reached.
        if (remaining > 0f) scrollAnim.animateTo(target, tween((remaining / speedPx * 1000).toInt(), easing = LinearEasing))
    }
    // 换稿或录制结束：回到开头；录制状态被外部结束（如登录失效）时一并停止录制
    LaunchedEffect(scrollText, isRecording) {
        // Also runs on first composition, when nothing is recording; while recording, a script
        // change does not rewind the text.
        if (!isRecording) {
            // stop() only requests the end; currentRecording is cleared later by the Finalize
            // event.
            currentRecording.value?.stop()
            scrollPaused = false
            resetScroll(scrollAnim, scrollState)
        }
    }

    // ===== 录制 =====
    val vibrator = remember { context.getSystemService(Vibrator::class.java)!! }
    // Null means no countdown overlay; recordCountdown is given this state, and the overlay below
    // keys its animations on it.
    val countdownValue = remember { mutableStateOf<Int?>(null) }
    // Non-null while a countdown runs, so a second tap on record cancels it.
    val countdownJob = remember { mutableStateOf<Job?>(null) }
    // The lambda is reassigned on every recomposition and read through this State, so the
    // countdown and the retry path always call the version that captures the current state.
    val startActualRecording = remember { mutableStateOf<((Int) -> Unit)?>(null) }
    startActualRecording.value = { retry ->
        val started = videoCapture.value?.let { capture ->
            runCatching {
                // Device degrees map to target rotation with 90 and 270 swapped: 90 gives
                // ROTATION_270, 270 gives ROTATION_90, 180 gives ROTATION_180, and 0 or any other
                // value gives ROTATION_0.
                capture.targetRotation = when (deviceOrientation.value) {
                    90 -> Surface.ROTATION_270
                    180 -> Surface.ROTATION_180
                    270 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                val file = viewModel.createVideoFile()
                val pending = capture.output.prepareRecording(context, FileOutputOptions.Builder(file).build())
                if (granted(Manifest.permission.RECORD_AUDIO)) pending.withAudioEnabled()
                // Events arrive on the main executor; viewModel.startRecording is called only when
                // CameraX reports Start, not when start() returns.
                currentRecording.value = pending.start(ContextCompat.getMainExecutor(context)) { event ->
                    when (event) {
                        is VideoRecordEvent.Start -> viewModel.startRecording()
                        is VideoRecordEvent.Pause -> viewModel.pauseRecording()
                        is VideoRecordEvent.Resume -> viewModel.resumeRecording()
                        is VideoRecordEvent.Finalize -> {
                            // Finalize arrives for normal stops and for failures alike; the handle
                            // is cleared before the view model is told, so later pause, resume or
                            // stop taps find no recording.
                            currentRecording.value = null
                            viewModel.stopRecording()
                            viewModel.finalizeAndCleanup(file)
                        }
                    }
                }
            }.isSuccess
        } ?: false
        // 相机尚未就绪时稍后重试
        if (!started) {
            // Any exception counts as not started; retries go through retryStartActualRecording
            // with the current count, and once that count reaches 5 the message is shown instead.
            if (retry < 5) scope.launch { retryStartActualRecording(retry, startActualRecording) }
            else viewModel.showMessage("相机未就绪，无法录制")
        }
    }
    // Branch order matters: a live recording is stopped first, a running countdown is cancelled
    // next, missing camera access re-requests permissions, and only then is a new recording
    // prepared.
    val onRecordClick: () -> Unit = {
        when {
            isRecording -> currentRecording.value?.stop()
            // Cancelling the job and clearing the handle makes the next tap start a fresh
            // countdown.
            countdownJob.value != null -> { countdownJob.value?.cancel(); countdownJob.value = null }
            !hasCamera -> permissionLauncher.launch(permissions)
            else -> viewModel.prepareRecording {
                countdownJob.value = scope.launch { recordCountdown(vibrator, countdownValue, countdownJob, startActualRecording) }
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (hasCamera) AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())

        // ===== 提词框 =====
        BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(top = 56.dp, bottom = 112.dp)) {
            // w and h are the pixel size of the area between the 56 dp top gap and the 112 dp
            // bottom gap after system bars; the box is stored as fractions of them.
            val w = constraints.maxWidth.toFloat()
            val h = constraints.maxHeight.toFloat()
            // Falls back to x 10%, y 5%, width 80% and height 33%; in a 1000 × 2000 px area that
            // gives an 800 × 660 px box at (100, 100). The box is saved only when a drag ends.
            var box by remember { mutableStateOf(SettingsManager.loadOverlayBox() ?: SettingsManager.OverlayBox(0.1f, 0.05f, 0.8f, 0.33f)) }
            Box(
                Modifier
                    .offset { IntOffset((box.relX * w).roundToInt(), (box.relY * h).roundToInt()) }
                    .size(with(density) { (box.widthFraction * w).toDp() }, with(density) { (box.heightFraction * h).toDp() })
                    .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            ) {
                Column(Modifier.fillMaxSize()) {
                    Icon(
                        Icons.Default.OpenWith, contentDescription = "拖动提词框", tint = Color.White,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(20.dp).pointerInput(w, h) {
                            // Moves by drag / size and clamps so the box stays inside: with width
                            // 0.8, relX stays within 0 to 0.2. pointerInput restarts the detector
                            // when w or h changes.
                            detectDragGestures(onDragEnd = { SettingsManager.saveOverlayBox(box) }) { change, drag ->
                                change.consume()
                                box = box.copy(
                                    relX = (box.relX + drag.x / w).coerceIn(0f, 1f - box.widthFraction),
                                    relY = (box.relY + drag.y / h).coerceIn(0f, 1f - box.heightFraction)
                                )
                            }
                        }
                    )
                    // 点击暂停 / 继续滚动；暂停时可手动拖动文字
                    Box(
                        Modifier.weight(1f).fillMaxWidth()
                            .pointerInput(Unit) {
                                // Taps act only while recording; pausing stops the animation, and
                                // resuming bumps jumpCount so scrolling restarts from the current
                                // position.
                                detectTapGestures {
                                    if (!isRecording) return@detectTapGestures
                                    scrollPaused = !scrollPaused
                                    if (scrollPaused) scope.launch { scrollAnim.stop() } else incrementJumpCount(jumpCount)
                                }
                            }
                            .verticalScroll(scrollState, enabled = !isRecording || isPaused || scrollPaused)
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        // Finger scrolling of the text is on when not recording, when the recorder
                        // is paused or when the user paused the scroll, and off during
                        // auto-scroll. Line height is size × spacing, for example 24 × 1.5 = 36
                        // sp, and an unknown font index gives the default family.
                        Text(
                            scrollText, color = Color.White, fontSize = settings.textSize.sp,
                            lineHeight = (settings.textSize * settings.lineSpacing).sp,
                            fontFamily = fontOptions.getOrElse(settings.fontFamilyIndex) { fontOptions[0] }.second
                        )
                    }
                    ScrollPositionSlider(scrollState, scrollAnim, jumpCount)
                }
                // Width is clamped from 0.3 up to 1 − relX and height from 0.15 up to 1 − relY;
                // coerceIn needs the minimum not above the maximum, which holds while relX ≤ 0.7
                // and relY ≤ 0.85.
                Icon(
                    Icons.Default.OpenInFull, contentDescription = "调整提词框大小", tint = Color.White,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp).size(20.dp).pointerInput(w, h) {
                        detectDragGestures(onDragEnd = { SettingsManager.saveOverlayBox(box) }) { change, drag ->
                            change.consume()
                            box = box.copy(
                                widthFraction = (box.widthFraction + drag.x / w).coerceIn(0.3f, 1f - box.relX),
                                heightFraction = (box.heightFraction + drag.y / h).coerceIn(0.15f, 1f - box.relY)
                            )
                        }
                    }
                )
            }
        }

        // ===== 顶栏 =====
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled while recording, matching the back-key handler above.
            IconButton(onClick = onBack, enabled = !isRecording) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            if (isRecording) {
                Icon(Icons.Default.FiberManualRecord, contentDescription = null, tint = Color.Red, modifier = Modifier.size(12.dp))
                // duration is in ms: 83500 gives 01:23, and minutes are not wrapped, so 3700000
                // gives 61:40.
                Text(
                    "%02d:%02d".format(duration / 60000, duration / 1000 % 60),
                    color = Color.White, modifier = Modifier.padding(start = 4.dp)
                )
            }
            Spacer(Modifier.weight(1f))
            // The lens, beauty and settings buttons are hidden while recording; a lens change
            // would rerun the binding, which unbinds all use cases.
            if (!isRecording) {
                IconButton(onClick = {
                    lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
                }) { Icon(Icons.Default.Cameraswitch, contentDescription = "切换摄像头", tint = Color.White) }
                IconButton(onClick = { showBeauty = true }) { Icon(Icons.Default.Face, contentDescription = "美颜", tint = Color.White) }
                IconButton(onClick = { viewModel.setShowSettings(true) }) { Icon(Icons.Default.Tune, contentDescription = "录制设置", tint = Color.White) }
            }
        }

        // ===== 底栏 =====
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically
        ) {
            if (isRecording) {
                // Only the Recording is asked to pause or resume; pauseRecording and
                // resumeRecording reach the view model solely through the Pause and Resume events.
                IconButton(onClick = { if (isPaused) currentRecording.value?.resume() else currentRecording.value?.pause() }) {
                    Icon(if (isPaused) Icons.Default.PlayArrow else Icons.Default.Pause, contentDescription = if (isPaused) "继续录制" else "暂停录制", tint = Color.White)
                }
            } else {
                IconButton(onClick = onNavigatePrompts) { Icon(Icons.AutoMirrored.Filled.FormatListBulleted, contentDescription = "提词列表", tint = Color.White) }
            }
            IconButton(onClick = onRecordClick, modifier = Modifier.size(72.dp).background(Color.White.copy(alpha = 0.3f), CircleShape)) {
                Icon(
                    if (isRecording) Icons.Default.Stop else Icons.Default.FiberManualRecord,
                    contentDescription = if (isRecording) "停止录制" else "开始录制", tint = Color.Red, modifier = Modifier.size(48.dp)
                )
            }
            if (isRecording) Spacer(Modifier.width(48.dp))
            else IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑提词", tint = Color.White) }
        }

        // ===== 倒计时 =====
        val count = countdownValue.value
        val alpha = remember { Animatable(0f) }
        val scale = remember { Animatable(0.5f) }
        val ring = remember { Animatable(0f) }
        // Each new count snaps all three values back, then restarts alpha and scale as child
        // coroutines and runs the ring in the body. A count change cancels the previous run, and
        // null leaves the values where that run stopped.
        LaunchedEffect(count) {
            if (count == null) return@LaunchedEffect
            alpha.snapTo(0f)
            scale.snapTo(0.5f)
            ring.snapTo(0f)
            launch { runAlphaSequence(alpha) }
            launch { animateScaleIn(scale) }
            animateRingProgress(ring)
        }
        if (count != null) {
            Box(Modifier.align(Alignment.Center).size(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(progress = { ring.value }, modifier = Modifier.fillMaxSize(), color = Color.White, strokeWidth = 6.dp)
                Text(
                    "$count", color = Color.White, fontSize = 96.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.graphicsLayer { this.alpha = alpha.value; scaleX = scale.value; scaleY = scale.value }
                )
            }
        }

        if (showSettings) {
            RecordSettingsPanel(settings, viewModel, Modifier.align(Alignment.BottomCenter))
        }
        // BeautyPanel closes itself through the callback that clears showBeauty.
        if (showBeauty) {
            Box(Modifier.align(Alignment.BottomCenter)) { BeautyPanel(viewModel, beautyState) { showBeauty = false } }
        }
    }
}

/** 提词进度条：拖动即跳到对应位置，松手后从该位置继续滚动 */
@Composable
private fun ScrollPositionSlider(
    scrollState: ScrollState,
    scrollAnim: Animatable<Float, AnimationVector1D>,
    jumpCount: MutableState<Int>
) {
    val scope = rememberCoroutineScope()
    // Non-null while the thumb is being dragged, so the slider shows the finger's value rather
    // than the scroll position.
    var dragRatio by remember { mutableStateOf<Float?>(null) }
    // The ratio is position over maximum, so 300 of 1200 px gives 0.25; with nothing to scroll it
    // is 0.
    val ratio = if (scrollState.maxValue > 0) scrollState.value.toFloat() / scrollState.maxValue else 0f
    // The first change of a drag stops the animation and scrolls, and later changes only scroll.
    // On release scrollToRatio also receives jumpCount, and dragRatio is cleared afterwards so the
    // slider follows the text again.
    Slider(
        value = dragRatio ?: ratio,
        onValueChange = { r ->
            val first = dragRatio == null
            dragRatio = r
            scope.launch { if (first) stopAndScrollToRatio(scrollAnim, scrollState, r) else scrollToRatioOnly(scrollState, r) }
        },
        onValueChangeFinished = {
            dragRatio?.let { r -> scope.launch { scrollToRatio(scrollState, r, jumpCount); dragRatio = null } }
        },
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 28.dp)
    )
}

/** 录制设置面板：每项改动立即保存 */
@Composable
private fun RecordSettingsPanel(settings: RecordingSettings, viewModel: RecorderViewModel, modifier: Modifier) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)) {
        Column(Modifier.navigationBarsPadding().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("录制设置", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.setShowSettings(false) }) { Text("完成") }
            }
            // Every slider move calls the matching update at once; the ranges are 14–48 for size,
            // 1–3 for spacing and 10–100 for speed.
            SettingSlider("字体大小", settings.textSize, 14f..48f, "%.0f") { viewModel.updateTextSize(it) }
            SettingSlider("行间距", settings.lineSpacing, 1f..3f, "%.1f") { viewModel.updateLineSpacing(it) }
            SettingSlider("滚动速度", settings.scrollSpeed, 10f..100f, "%.0f") { viewModel.updateScrollSpeed(it) }
            SettingChoices("字体", fontOptions.map { it.first }, settings.fontFamilyIndex) { viewModel.updateFontFamily(it) }
            SettingChoices("画质", qualityOptions.map { it.first }, settings.videoQualityIndex) { viewModel.updateVideoQuality(it) }
        }
    }
}

/**
 * The label shows the value through the given format, so 1.46 with %.1f prints 1.5.
 */
@Composable
private fun SettingSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, format: String, onChange: (Float) -> Unit) {
    Text("$label  ${format.format(value)}", style = MaterialTheme.typography.bodyMedium)
    Slider(value = value, onValueChange = onChange, valueRange = range)
}

/**
 * An index outside options leaves every chip unselected.
 */
@Composable
private fun SettingChoices(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        options.forEachIndexed { i, option ->
            FilterChip(selected = i == selected, onClick = { onSelect(i) }, label = { Text(option) })
        }
    }
}
