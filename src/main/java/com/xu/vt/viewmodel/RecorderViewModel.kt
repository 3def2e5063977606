/*
 * Holds the state and actions of a teleprompter camera app: each piece of state is a private
 * MutableStateFlow exposed read-only, while navigation events and feedback results go through
 * buffered channels that deliver each value once. The init block first initializes the managers,
 * then restores config, recording settings, prompt text and login state from them, registers the
 * auth-expiry callback, and starts a config fetch, a silent version check and temp-file cleanup.
 * Recording time comes from a polling coroutine that subtracts accumulated pause time from a start
 * timestamp. A recording goes to an app-private folder, is copied into MediaStore under
 * Movies/VTRecorder, and is listed back from that folder in pages; deletes patch the loaded list
 * instead of reloading it.
 */
package com.xu.vt.viewmodel

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.xu.vt.data.ConfigManager
import com.xu.vt.data.SettingsManager
import com.xu.vt.data.TokenManager
import com.xu.vt.model.RecordingSettings
import com.xu.vt.model.Route
import com.xu.vt.model.SubscriptionInfo
import com.xu.vt.model.UserInfo
import com.xu.vt.model.VideoItem
import com.xu.vt.network.ApiClient
import com.xu.vt.network.ConfigResponse
import com.xu.vt.network.FeedbackRequest
import com.xu.vt.network.VersionResponse
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import retrofit2.HttpException

/**
 * Extends AndroidViewModel so getApplication supplies the content resolver and package manager;
 * every coroutine here runs in viewModelScope and is cancelled when the ViewModel is cleared.
 */
class RecorderViewModel(application: Application) : AndroidViewModel(application) {
    // ===== 录制状态 =====
    private val _isRecording = MutableStateFlow(false)
    /**
     * The timer loop started by startRecording keeps polling while this is true, so setting it
     * false ends that loop at its next check, at most about 100 ms later.
     */
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    // 暂停状态
    private val _isRecordingPaused = MutableStateFlow(false)
    val isRecordingPaused: StateFlow<Boolean> = _isRecordingPaused.asStateFlow()

    // 录制时长（毫秒）
    private val _recordingDuration = MutableStateFlow(0L)
    /**
     * Active recording time, excluding pauses; stopRecording and the auth-expiry callback both
     * reset it to 0.
     */
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()

    /**
     * Wall-clock start in ms, set once per startRecording; pauses leave it unchanged and are
     * subtracted through pausedTotalMs instead.
     */
    private var recordingStartTime = 0L
    // 本次录制累计暂停时长
    private var pausedTotalMs = 0L
    // 当前暂停开始时间戳
    private var pauseStartedAt = 0L
    // 验证码倒计时任务
    internal var countdownJob: Job? = null

    // ===== 录制设置 =====
    private val _settings = MutableStateFlow(RecordingSettings())
    val settings: StateFlow<RecordingSettings> = _settings.asStateFlow()

    // ===== 滚动文字（持久化） =====
    private val defaultScrollText = "欢迎使用TT提词相机\n\n" +
            "这是一款集提词与视频录制于一体的应用，专为视频创作者设计。\n\n" +
            "主要功能：\n" +
            "· 提词滚动：点击右上角编辑按钮输入提词内容，开始录制后文字自动匀速滚动\n" +
            "· 录制设置：可调整字体大小、行间距、滚动速度、字体类型及视频画质\n" +
            "· 历史记录：随时查看已录制的视频，支持预览与删除\n" +
            "· 个人中心：支持手机号验证码登录，管理账户信息\n\n" +
            "点击右上角编辑按钮，替换为您自己的提词内容即可开始使用。"

    /**
     * Starts as the built-in help text and is replaced in init when SettingsManager returns a
     * stored prompt.
     */
    private val _scrollText = MutableStateFlow(defaultScrollText)
    val scrollText: StateFlow<String> = _scrollText.asStateFlow()

    // ===== 当前提词 ID =====
    private val _currentPromptId = MutableStateFlow(0L)
    /**
     * updateScrollText keeps this id unless the caller passes a different one.
     */
    val currentPromptId: StateFlow<Long> = _currentPromptId.asStateFlow()

    // ===== 视频列表 =====
    private val _videos = MutableStateFlow<List<VideoItem>>(emptyList())
    val videos: StateFlow<List<VideoItem>> = _videos.asStateFlow()

    /**
     * Rows per MediaStore page; loadMoreVideos uses it as the page length and deleteSelectedVideos
     * derives its refill target from it.
     */
    private val PAGE_SIZE = 10
    /**
     * Index of the last page loaded: loadVideos sets it to 0 and each loadMoreVideos adds 1.
     */
    private var currentPage = 0
    /**
     * Matching row count from the latest query (or decremented after a single delete);
     * hasMoreVideos is true while the loaded list is shorter than this.
     */
    private var totalVideoCount = 0

    private val _hasMoreVideos = MutableStateFlow(false)
    val hasMoreVideos: StateFlow<Boolean> = _hasMoreVideos.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    /**
     * Set before a loadMoreVideos query starts and cleared after it ends, so overlapping load-more
     * calls are ignored.
     */
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    // ===== 多选 =====
    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode.asStateFlow()

    private val _selectedUris = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Selections are stored as URI strings and compared against VideoItem.uri.toString().
     */
    val selectedUris: StateFlow<Set<String>> = _selectedUris.asStateFlow()

    // ===== 弹窗/面板 =====
    private val _showSettings = MutableStateFlow(false)
    val showSettings: StateFlow<Boolean> = _showSettings.asStateFlow()

    /** 导航事件：one-shot 发射 */
    internal val _navigationEvent = Channel<String>(Channel.BUFFERED)
    /**
     * Each route sent here reaches one collector once, and the buffer keeps routes sent before
     * anyone collects.
     */
    val navigationEvent: Flow<String> = _navigationEvent.receiveAsFlow()

    // ===== 登录/用户 =====
    internal val _userInfo = MutableStateFlow(UserInfo())
    val userInfo: StateFlow<UserInfo> = _userInfo.asStateFlow()

    internal val _countdown = MutableStateFlow(0)
    /**
     * Seconds left before another code may be requested; both send functions return early while it
     * is above 0.
     */
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    /**
     * Four-digit code made by sendVerificationCode; logout resets it to empty.
     */
    private var generatedCode = ""

    // ===== 消息/通知 =====
    private val _message = MutableStateFlow<String?>(null)
    /**
     * StateFlow skips equal values, so the same text set twice without consumeMessage in between
     * is emitted only once.
     */
    val message: StateFlow<String?> = _message.asStateFlow()

    // ===== 服务端配置 =====
    private val _serverConfig = MutableStateFlow(ConfigResponse())
    val serverConfig: StateFlow<ConfigResponse> = _serverConfig.asStateFlow()

    // ===== 新版本检查 =====
    private val _updateInfo = MutableStateFlow<VersionResponse?>(null)
    /**
     * Non-null only when the server reports a higher version code than the installed app;
     * consumeUpdateInfo clears it.
     */
    val updateInfo: StateFlow<VersionResponse?> = _updateInfo.asStateFlow()

    // ===== 意见反馈 =====
    private val _isSubmittingFeedback = MutableStateFlow(false)
    val isSubmittingFeedback: StateFlow<Boolean> = _isSubmittingFeedback.asStateFlow()

    private val _feedbackResult = Channel<Boolean>(Channel.BUFFERED)
    /**
     * Gets true or false once for each submitFeedback attempt that reaches the request step; input
     * rejected earlier sends nothing.
     */
    val feedbackResult: Flow<Boolean> = _feedbackResult.receiveAsFlow()

    fun consumeMessage() { _message.value = null }
    fun consumeUpdateInfo() { _updateInfo.value = null }

    /**
     * The managers are initialized before any load call, because every restore step below reads
     * from them.
     */
    init {
        // 初始化数据层单例
        TokenManager.init(application)
        SettingsManager.init(application)
        ConfigManager.init(application)
        // 恢复配置和录制设置
        _serverConfig.value = ConfigManager.load()
        _settings.value = SettingsManager.load()
        // 恢复本地缓存的提词内容
        SettingsManager.loadScrollText()?.let { _scrollText.value = it }
        // 从持久化存储恢复登录状态
        if (TokenManager.isLoggedIn) {
            // Only the identity and token fields come from TokenManager; the subscription is
            // always the fixed free-plan value.
            _userInfo.value = UserInfo(
                id = TokenManager.userId,
                username = TokenManager.username,
                nickname = TokenManager.nickname,
                phone = TokenManager.phone,
                avatarUri = TokenManager.avatarUri,
                isLoggedIn = true,
                accessToken = TokenManager.accessToken,
                refreshToken = TokenManager.refreshToken,
                subscription = SubscriptionInfo(
                    planName = "免费版", isActive = true, expireDate = "永久", remainingDays = 0
                )
            )
            // 恢复统计用户 ID
            MobclickAgent.onProfileSignIn(TokenManager.userId)
        }
        // 注册登录失效回调，强制跳转登录
        ApiClient.onAuthExpired = {
            // 自动停止录制，避免录制中断后状态不一致
            if (_isRecording.value) {
                // The flags are cleared so the timer loop exits and the UI stops showing an active
                // recording before the app navigates to login.
                _isRecording.value = false
                _isRecordingPaused.value = false
                _recordingDuration.value = 0L
            }
            MobclickAgent.onProfileSignOff()
            _userInfo.value = UserInfo()
            _message.value = "登录已失效，请重新登录"
            _navigationEvent.trySend(Route.LOGIN)
        }
        // Both requests run in the background; checkVersion runs silently, so only a newer version
        // changes visible state.
        fetchConfig()
        checkVersion(true)
        // 清理上次异常退出遗留的临时文件
        cleanupOrphanedTempFiles()
    }

    /** 从云端拉取服务端配置 */
    fun fetchConfig() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = ApiClient.apiService.getConfig()
                // Only a successful response with data replaces and persists the config; a failure
                // or exception keeps the cached one loaded in init.
                response.data?.takeIf { response.isSuccess }?.let { config ->
                    _serverConfig.value = config
                    ConfigManager.save(config)
                }
            } catch (_: Exception) {}
        }
    }

    /** 检查新版本 */
    fun checkVersion(silent: Boolean = true) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = ApiClient.apiService.checkVersion()
                // The update check depends on a successful response that carries data; anything
                // else falls through to the branch below.
                if (response.isSuccess && response.data != null) {
                    val info = response.data
                    val currentVersionCode = getAppVersionCode()
                    // Example: installed code 5, server reports 6, so updateInfo is set; server
                    // reports 5 with silent=false, so only the up-to-date message appears. If
                    // getAppVersionCode fell back to 0, any positive server code counts as newer.
                    if (info.latestVersionCode > currentVersionCode) {
                        _updateInfo.value = info
                    } else if (!silent) {
                        _message.value = "当前已是最新版本（v${info.latestVersion}）"
                    }
                } else {
                    Log.e("Update", "获取版本信息失败: ${response.message}")
                    // A failed response without data is reported as already up to date; otherwise
                    // the server message is shown, or a generic text when it is empty.
                    if (!silent) _message.value = if (response.data == null) "当前已是最新版本" else response.message.ifEmpty { "获取版本信息失败" }
                }
            } catch (e: Exception) {
                Log.e("Update", "检查更新失败，请检查网络连接", e)
                if (!silent) _message.value = "检查更新失败，请检查网络连接"
            }
        }
    }

    /** 获取当前 App 版本号 */
    private fun getAppVersionCode(): Int {
        return try {
            val ctx = getApplication<Application>()
            // Any exception while reading the package info gives 0 instead of failing the caller.
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
        } catch (_: Exception) {
            0
        }
    }

    /** 提交意见反馈 */
    fun submitFeedback(content: String, contact: String) {
        if (content.isBlank()) {
            showMessage("请输入反馈内容")
            return
        }
        // A second submit while one is in flight is ignored; the finally block clears the flag
        // after success, an error response and an exception alike.
        if (_isSubmittingFeedback.value) return
        _isSubmittingFeedback.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val ui = _userInfo.value
                val deviceId = getUmengDeviceId()
                // A logged-in user sends their username as contact plus their nickname; a guest
                // sends the trimmed contact field and an empty nickname; userId stays null unless
                // the user is logged in and the id is non-empty.
                val request = FeedbackRequest(
                    deviceId = deviceId,
                    userId = ui.id.takeIf { ui.isLoggedIn && it.isNotEmpty() },
                    nickname = if (ui.isLoggedIn) ui.nickname else "",
                    contact = if (ui.isLoggedIn) ui.username else contact.trim(),
                    content = content.trim(),
                    appVersion = "1.0.0",
                    appVersionCode = getAppVersionCode(),
                    platform = "Android",
                )
                // The request runs on Dispatchers.IO; the result goes both to the message flow and
                // to the one-shot feedbackResult channel.
                val response = ApiClient.apiService.submitFeedback(request)
                if (response.isSuccess) {
                    showMessage("感谢您的反馈！")
                    _feedbackResult.trySend(true)
                } else {
                    showMessage(response.message.ifEmpty { "提交失败，请稍后重试" })
                    _feedbackResult.trySend(false)
                }
            } catch (e: Exception) {
                Log.e("Feedback", "提交意见反馈失败", e)
                showMessage("网络错误: ${e.message}")
                _feedbackResult.trySend(false)
            } finally {
                _isSubmittingFeedback.value = false
            }
        }
    }

    /** 获取友盟设备标识 */
    private fun getUmengDeviceId(): String {
        return try {
            // Any Throwable from the SDK call, including an Error, yields an empty id, so feedback
            // can still be sent.
            UMConfigure.getUMIDString(getApplication()) ?: ""
        } catch (t: Throwable) {
            Log.w("Feedback", "获取友盟设备标识失败", t)
            ""
        }
    }

    /**
     * Each call resets the start time and pause counters and launches a new timer coroutine that
     * runs until isRecording turns false.
     */
    fun startRecording() {
        _isRecording.value = true
        _isRecordingPaused.value = false
        recordingStartTime = System.currentTimeMillis()
        pausedTotalMs = 0L
        pauseStartedAt = 0L
        // 计时器在 Default（CPU 密集型）线程执行，避免阻塞 UI
        viewModelScope.launch(Dispatchers.Default) {
            while (_isRecording.value) {
                if (!_isRecordingPaused.value) {
                    // Example: start at t=0, pause at 5000, resume at 8000 gives
                    // pausedTotalMs=3000, so at t=10000 the duration is 7000. While paused the
                    // value is not updated and stays frozen.
                    _recordingDuration.value = System.currentTimeMillis() - recordingStartTime - pausedTotalMs
                }
                delay(100)
            }
        }
    }

    /** 暂停录制 */
    fun pauseRecording() {
        // Only valid while recording and not already paused, so a repeated pause cannot move
        // pauseStartedAt forward.
        if (_isRecording.value && !_isRecordingPaused.value) {
            _isRecordingPaused.value = true
            pauseStartedAt = System.currentTimeMillis()
        }
    }

    /** 恢复录制 */
    fun resumeRecording() {
        if (_isRecording.value && _isRecordingPaused.value) {
            // The length of this pause is added before the flag clears, so the next timer tick
            // already excludes it.
            pausedTotalMs += System.currentTimeMillis() - pauseStartedAt
            _isRecordingPaused.value = false
        }
    }

    /** 录制前检查登录状态：needLogin=false 无需登录直接录制；needLogin=true 已登录则
     *  刷新用户信息后开始录制，未登录则跳转登录页。 */
    fun prepareRecording(onReady: () -> Unit) {
        // viewModelScope runs on the main dispatcher, so onReady runs on the main thread in every
        // branch that calls it.
        viewModelScope.launch {
            // needLogin=false → 无需登录，直接录制
            if (!_serverConfig.value.needLogin) {
                onReady()
                return@launch
            }
            // needLogin=true → 需要登录才能录制
            if (!_userInfo.value.isLoggedIn) {
                _message.value = "请先登录"
                _navigationEvent.trySend(Route.LOGIN)
                return@launch
            }
            // 已登录 → 调 profile 接口刷新用户信息
            try {
                val response = ApiClient.apiService.getUserProfile()
                // A non-empty profile field overwrites the cached one, an empty field keeps it,
                // and a null avatar keeps the current avatar.
                if (response.isSuccess && response.data != null) {
                    val profile = response.data
                    val current = _userInfo.value
                    _userInfo.value = current.copy(
                        id = profile.userId.ifEmpty { current.id },
                        username = profile.username.ifEmpty { current.username },
                        nickname = profile.nickname.ifEmpty { current.nickname },
                        phone = profile.phone.ifEmpty { current.phone },
                        avatarUri = profile.avatar ?: current.avatarUri,
                    )
                    // Recording starts only after a successful profile refresh; an error response
                    // or exception shows a message and onReady is never called.
                    onReady()
                } else {
                    showMessage(response.message.ifEmpty { "获取用户信息失败" })
                }
            } catch (e: HttpException) {
                // HttpException is caught before the general Exception so the status code can be
                // shown.
                _message.value = "请求失败: ${e.code()}"
            } catch (e: Exception) {
                _message.value = "网络错误: ${e.message}"
            }
        }
    }

    fun stopRecording() {
        // Ends the timer loop at its next check and resets the displayed duration; the pause
        // bookkeeping is reset on the next startRecording.
        _isRecording.value = false
        _isRecordingPaused.value = false
        _recordingDuration.value = 0L
    }

    // ===== 设置更新 =====
    fun updateLineSpacing(value: Float) {
        // Each setter copies the current settings with one field changed, then persists the whole
        // object, so the flow and the stored settings match after every call.
        _settings.value = _settings.value.copy(lineSpacing = value)
        SettingsManager.save(_settings.value)
    }

    fun updateFontFamily(index: Int) {
        _settings.value = _settings.value.copy(fontFamilyIndex = index)
        SettingsManager.save(_settings.value)
    }

    fun updateScrollSpeed(value: Float) {
        _settings.value = _settings.value.copy(scrollSpeed = value)
        SettingsManager.save(_settings.value)
    }

    fun updateTextSize(value: Float) {
        _settings.value = _settings.value.copy(textSize = value)
        SettingsManager.save(_settings.value)
    }

    fun updateScrollText(text: String, promptId: Long = _currentPromptId.value) {
        // Only the text goes to SettingsManager; the prompt id exists only in memory, and init
        // restores only the text.
        _scrollText.value = text
        _currentPromptId.value = promptId
        SettingsManager.saveScrollText(text)
    }

    /** 更新视频画质 */
    fun updateVideoQuality(index: Int) {
        _settings.value = _settings.value.copy(videoQualityIndex = index)
        SettingsManager.save(_settings.value)
    }

    // ===== 美颜设置 =====

    fun updateBeautyEnabled(enabled: Boolean) {
        _settings.value = _settings.value.copy(beautyEnabled = enabled)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautySmooth(value: Float) {
        _settings.value = _settings.value.copy(beautySmooth = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautyWhiten(value: Float) {
        _settings.value = _settings.value.copy(beautyWhiten = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautyRuddy(value: Float) {
        _settings.value = _settings.value.copy(beautyRuddy = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautySlim(value: Float) {
        _settings.value = _settings.value.copy(beautySlim = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautyEnlarge(value: Float) {
        _settings.value = _settings.value.copy(beautyEnlarge = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautyLipstick(value: Float) {
        _settings.value = _settings.value.copy(beautyLipstick = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautyBlusher(value: Float) {
        _settings.value = _settings.value.copy(beautyBlusher = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautyContrast(value: Float) {
        _settings.value = _settings.value.copy(beautyContrast = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautySaturation(value: Float) {
        _settings.value = _settings.value.copy(beautySaturation = value)
        SettingsManager.save(_settings.value)
    }
    fun updateBeautyExposure(value: Float) {
        _settings.value = _settings.value.copy(beautyExposure = value)
        SettingsManager.save(_settings.value)
    }
    fun resetBeauty() {
        // Only the beauty sliders go back to their defaults; beautyEnabled and the text, scroll
        // and quality settings keep their current values.
        val defaults = RecordingSettings()
        _settings.value = _settings.value.copy(
            beautySmooth = defaults.beautySmooth,
            beautyWhiten = defaults.beautyWhiten,
            beautyRuddy = defaults.beautyRuddy,
            beautySlim = defaults.beautySlim,
            beautyEnlarge = defaults.beautyEnlarge,
            beautyLipstick = defaults.beautyLipstick,
            beautyBlusher = defaults.beautyBlusher,
            beautyContrast = defaults.beautyContrast,
            beautySaturation = defaults.beautySaturation,
            beautyExposure = defaults.beautyExposure,
        )
        SettingsManager.save(_settings.value)
    }

    fun setShowSettings(show: Boolean) {
        _showSettings.value = show
    }

    fun showMessage(msg: String) {
        _message.value = msg
    }

    /** 发射导航事件 */
    fun navigateToLogin() {
        _navigationEvent.trySend(Route.LOGIN)
    }

    /** 更新本地昵称显示 */
    fun updateNickname(nickname: String) {
        // Changes only the in-memory user; neither TokenManager nor the server is updated here.
        _userInfo.value = _userInfo.value.copy(nickname = nickname)
    }

    // ===== 登出 =====
    fun logout() {
        // The code countdown is cancelled and reset so a new login can request a code immediately.
        countdownJob?.cancel()
        countdownJob = null
        _countdown.value = 0
        generatedCode = ""
        // Stored tokens are cleared before the in-memory user is reset, so a restart cannot
        // restore the old session.
        TokenManager.clear()
        MobclickAgent.onProfileSignOff()
        _userInfo.value = UserInfo()
        _navigationEvent.trySend(Route.PROFILE)
        showMessage("已退出登录")
    }

    /** 登出：先调后端 logout 使 token 失效，再清本地状态 */
    fun logoutViaApi() {
        // The local logout runs after the backend call whether that call succeeds or throws.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ApiClient.apiService.logout()
            } catch (_: Exception) {
                // 后端调用失败也执行本地清理
            }
            logout()
        }
    }

    // ===== 登录 =====
    fun sendVerificationCode(phone: String) {
        // Accepts exactly 11 characters, all digits; anything else is rejected with a message.
        if (phone.length != 11 || !phone.all { it.isDigit() }) {
            showMessage("请输入正确的11位手机号")
            return
        }
        if (_countdown.value > 0) return

        // The range 1000..9999 is inclusive, so the code always has four digits.
        generatedCode = (1000..9999).random().toString()
        showMessage("验证码: $generatedCode（演示）")

        countdownJob?.cancel()
        // Counts from 60 to 0 once per second; maxOf keeps the value from dropping below 0.
        countdownJob = viewModelScope.launch {
            _countdown.value = 60
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value = maxOf(0, _countdown.value - 1)
            }
        }
    }

    /** 通过真实 API 发送验证码 */
    fun sendCodeViaApi(phone: String) {
        if (phone.length != 11 || !phone.all { it.isDigit() }) {
            showMessage("请输入正确的11位手机号")
            return
        }
        if (_countdown.value > 0) return

        // Validation runs on the caller's thread and the request runs on Dispatchers.IO through
        // sendCodeViaApiRequest.
        viewModelScope.launch(Dispatchers.IO) {
            sendCodeViaApiRequest(phone)
        }
    }

    /** 通过真实 API 登录 */
    fun loginViaApi(phone: String, code: String): Boolean {
        if (phone.length != 11 || !phone.all { it.isDigit() }) {
            showMessage("请输入正确的11位手机号")
            return false
        }
        if (code.isBlank()) {
            showMessage("请输入验证码")
            return false
        }

        // The returned true only means input passed validation and the request was launched; the
        // login result arrives later through state.
        viewModelScope.launch(Dispatchers.IO) {
            loginViaApiRequest(phone, code)
        }
        return true
    }

    // ===== 视频库 =====
    /** 从指定偏移量（page * pageSize）加载一页视频，返回该页视频与视频总数 */
    private fun queryVideoPage(page: Int, pageSize: Int): Pair<List<VideoItem>, Int> {
        val ctx = getApplication<Application>()
        // The query uses the external video collection, and each row's URI is built from this same
        // collection plus the row id.
        val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DURATION
        )
        // 按添加时间倒序排列（最新的视频排在最前面）
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
        val selection: String
        val selectionArgs: Array<String>
        // From Android 10 the query matches the exact relative path with a trailing slash; earlier
        // versions match any file path containing /VTRecorder/.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection = "${MediaStore.Video.Media.RELATIVE_PATH} = ?"
            selectionArgs = arrayOf(Environment.DIRECTORY_MOVIES + "/VTRecorder/")
        } else {
            selection = "${MediaStore.Video.Media.DATA} LIKE ?"
            selectionArgs = arrayOf("%/VTRecorder/%")
        }

        val items = mutableListOf<VideoItem>()
        var totalCount = 0
        ctx.contentResolver.query(collection, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
            totalCount = cursor.count
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            val durCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)

            val offset = page * pageSize
            if (offset < cursor.count) {
                // Example: page 2 with pageSize 10 gives offset 20; the cursor moves to 19, and
                // moveToNext reads rows 20 onward. For page 0 it moves to -1, the position before
                // the first row. When the offset is at or past the count, no rows are read but the
                // total is still returned.
                cursor.moveToPosition(offset - 1)
                var loaded = 0
                while (loaded < pageSize && cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    // A row with a null name is skipped without counting toward pageSize, so the
                    // loop reads further rows to fill the page.
                    val name = cursor.getString(nameCol) ?: continue
                    val date = cursor.getLong(dateCol)
                    val duration = cursor.getLong(durCol)
                    val uri = ContentUris.withAppendedId(collection, id)
                    items.add(
                        VideoItem(
                            uri = uri,
                            displayName = name,
                            dateAdded = date * 1000,
                            durationMs = duration,
                            thumbnailPath = null
                        )
                    )
                    loaded++
                }
            }
        }
        // When the query returns a null cursor, the result is an empty list with a total of 0.
        return Pair(items, totalCount)
    }

    fun loadVideos() {
        viewModelScope.launch(Dispatchers.IO) {
            currentPage = 0
            val (items, count) = queryVideoPage(0, PAGE_SIZE)
            totalVideoCount = count
            _videos.value = items
            // Example: the first page returns 10 of 25 rows, so hasMoreVideos becomes true.
            _hasMoreVideos.value = items.size < totalVideoCount
        }
    }

    fun loadMoreVideos() {
        // Returns early while a load is already running or when everything has been loaded.
        if (_isLoadingMore.value || !_hasMoreVideos.value) return
        _isLoadingMore.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // The page index advances before the query. Example: the second call queries page 2,
            // offset 20.
            currentPage++
            val (newItems, count) = queryVideoPage(currentPage, PAGE_SIZE)
            totalVideoCount = count
            // New rows are appended, and hasMoreVideos is recomputed from the fresh total.
            _videos.value = _videos.value + newItems
            _hasMoreVideos.value = _videos.value.size < totalVideoCount
            _isLoadingMore.value = false
        }
    }

    fun deleteVideo(video: VideoItem) {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            try {
                // A call that throws leaves both the list and the total unchanged.
                ctx.contentResolver.delete(video.uri, null, null)
            } catch (_: Exception) {
                // 删除失败（权限不足等）：视频仍在，保留在列表中
                _message.value = "删除失败"
                return@launch
            }

            // 更新总数
            totalVideoCount = (totalVideoCount - 1).coerceAtLeast(0)
            // 从当前列表中移除已删除项，不重新查询整个列表
            _videos.value = _videos.value.filter { it.uri != video.uri }

            // 若还有更多未加载的视频，补加载一条保持列表连续性
            if (_hasMoreVideos.value) {
                // pageSize 为 1 时偏移量等于已加载的条数
                val (newItems, count) = queryVideoPage(_videos.value.size, 1)
                // After the delete, the row that followed the last loaded video has moved to index
                // videos.size, so one row from there refills the list. The fresh count replaces
                // the decrement made above.
                totalVideoCount = count
                if (newItems.isNotEmpty()) {
                    _videos.value = _videos.value + newItems
                }
                // Uses the total from the one-row query, so rows added or removed elsewhere are
                // reflected.
                _hasMoreVideos.value = _videos.value.size < totalVideoCount
            }
        }
    }

    fun toggleSelectionMode() {
        val current = _isSelectionMode.value
        _isSelectionMode.value = !current
        // Selections are cleared only when leaving selection mode, so entering it starts from the
        // current set.
        if (current) _selectedUris.value = emptySet()
    }

    fun exitSelectionMode() {
        _isSelectionMode.value = false
        _selectedUris.value = emptySet()
    }

    fun toggleVideoSelection(uri: String) {
        val current = _selectedUris.value.toMutableSet()
        if (uri in current) current.remove(uri) else current.add(uri)
        _selectedUris.value = current
    }

    fun selectAllVideos() {
        // Selects only the videos loaded so far, not pages that have not been fetched yet.
        _selectedUris.value = _videos.value.map { it.uri.toString() }.toSet()
    }

    fun deselectAllVideos() {
        _selectedUris.value = emptySet()
    }

    fun deleteSelectedVideos() {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // A snapshot is taken so selection changes during the deletes do not affect this pass.
            val urisToDelete = _selectedUris.value.toSet()
            val failed = mutableSetOf<String>()
            for (uriStr in urisToDelete) {
                try {
                    ctx.contentResolver.delete(Uri.parse(uriStr), null, null)
                } catch (_: Exception) { failed += uriStr }
            }
            // 从当前列表中直接移除已删除项（删除失败的保留），不重新查询整个列表
            // 补齐已加载页数内缺少的视频，保持列表连续性
            val deleted = urisToDelete - failed
            val remaining = _videos.value.filter { it.uri.toString() !in deleted }
            // Refills up to the number of rows the loaded pages would hold. Example: with
            // currentPage=1 the target is 20; if 17 remain, the first 20 rows are queried and the
            // first 17 dropped, leaving 3 to append. This relies on the remaining items being the
            // first rows in query order.
            val newPage = if ((currentPage + 1) * PAGE_SIZE > remaining.size) {
                val (extra, count) = queryVideoPage(0, (currentPage + 1) * PAGE_SIZE)
                totalVideoCount = count
                extra.drop(remaining.size)
            } else {
                emptyList()
            }
            _videos.value = remaining + newPage
            _hasMoreVideos.value = _videos.value.size < totalVideoCount
            // Selection mode always ends after a bulk delete, even when some deletes failed.
            _selectedUris.value = emptySet()
            _isSelectionMode.value = false
            // The count is of selected URIs whose delete did not throw.
            _message.value = "已删除 ${deleted.size} 个视频"
        }
    }

    // ===== 视频保存 =====
    /**
     * 录制完成后：保存到 MediaStore（录制目录）→ 删除 App 私有目录中的 cache 文件。
     * 在 ViewModel 的 Dispatchers.IO（viewModelScope）中执行，不阻塞 Activity 回调线程。
     */
    fun finalizeAndCleanup(sourceFile: File) {
        // The copy runs on Dispatchers.IO and only posts a message; the list is not reloaded here.
        viewModelScope.launch(Dispatchers.IO) {
            var saved = false
            try {
                val uri = saveToMediaStore(sourceFile)
                saved = uri != null
                // A null URI means the MediaStore insert returned nothing, and that is shown as a
                // save failure.
                if (uri != null) _message.value = "视频已保存" else _message.value = "保存失败"
            } catch (e: Exception) {
                _message.value = "保存失败: ${e.message}"
            } finally {
                // 仅在保存成功后清理 App 目录下的临时文件；保存失败时它是视频仅有的副本，保留
                if (saved && sourceFile.exists()) sourceFile.delete()
            }
        }
    }

    /**
     * 清理 App 私有视频目录中残留的所有 mp4 文件（可能由异常退出导致遗留）。
     * 公共目录（Movies/VTRecorder/）由用户主动管理，不在此处删除。
     */
    private fun cleanupOrphanedTempFiles() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Runs from init, so any mp4 left in the private folder when the ViewModel is
                // created is deleted.
                val parentDir = File(getAppVideoDir())
                if (parentDir.exists()) {
                    parentDir.listFiles()?.forEach { file ->
                        if (file.isFile && file.extension == "mp4") {
                            file.delete()
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }


    // ===== 视频文件 =====
    fun getAppVideoDir(): String {
        val ctx = getApplication<Application>()
        // 优先使用外部私有目录，不可用时回退到内部缓存目录
        val parent = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: ctx.cacheDir
        val videoDir = File(parent, "VTRecorder")
        if (!videoDir.exists()) videoDir.mkdirs()
        return videoDir.absolutePath
    }

    /** 创建录制输出目标文件（目录不存在时自动创建） */
    fun createVideoFile(): File {
        val dir = File(getAppVideoDir())
        if (!dir.exists()) dir.mkdirs()
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The name follows the pattern VT_yyyyMMdd_HHmmss.mp4 in local time, so the file is named
        // by the second it was created.
        return File(dir, "VT_${timeStamp}.mp4")
    }

    /**
     * 将已录制的视频文件保存到系统媒体库（公共目录）。
     * Android 10+ 写入 Movies/VTRecorder/ 并在写入期间标记为 pending。
     */
    @Throws(IOException::class)
    fun saveToMediaStore(sourceFile: File): Uri? {
        val ctx = getApplication<Application>()

        val values = ContentValues().apply {
            // The display name leaves out the extension; the type is given by the MIME_TYPE value.
            put(MediaStore.Video.Media.DISPLAY_NAME, sourceFile.nameWithoutExtension)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // Stored in seconds, matching the unit queryVideoPage converts back to ms.
            put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/VTRecorder")
                // The entry is marked pending so other apps do not see a half-written file until
                // the flag is cleared below.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            } else {
                // Before Android 10 the file path is given, in the public Movies/VTRecorder folder
                // that the library query matches.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VTRecorder")
                dir.mkdirs()
                // Before Android 10 the file path is set directly, and the copy below writes its
                // bytes to that path.
                put(MediaStore.Video.Media.DATA, File(dir, sourceFile.name).absolutePath)
            }
        }
        val resolver = ctx.contentResolver

        // A null insert returns null without throwing, and finalizeAndCleanup then keeps the
        // source file.
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null

        try {
            // A null output stream becomes an IOException, so it takes the same cleanup path as a
            // failed copy.
            resolver.openOutputStream(uri)?.use { out ->
                FileInputStream(sourceFile).use { input -> input.copyTo(out) }
            } ?: throw IOException("无法打开输出流")
        } catch (e: Exception) {
            // The entry inserted above is pending or partly written, so it is removed.
            resolver.delete(uri, null, null)
            throw e
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            // Clearing IS_PENDING after the copy makes the finished video visible in the library.
            resolver.update(uri, values, null, null)
        }

        return uri
    }
}
