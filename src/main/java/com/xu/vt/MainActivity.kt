/*
 * Hosts the whole Compose UI: the activity reads stored privacy consent to choose whether to start
 * on the welcome route, and holds back analytics init until consent is current. VTApp wires two
 * activity-scoped view models to one NavHost, a three-tab bottom bar and double-back exit on the
 * prompt list. Process lifecycle observers log the user out and refetch config when the app comes
 * to the foreground. A version check can raise an update dialog; accepting it enqueues an APK
 * download, polls its progress every 500 ms, and installs the file only if its package name and
 * signers match the running app.
 */
package com.xu.vt

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.xu.vt.model.AppConstants
import com.xu.vt.model.Route
import com.xu.vt.network.VersionResponse
import com.xu.vt.ui.screens.FeedbackScreen
import com.xu.vt.ui.screens.HistoryScreen
import com.xu.vt.ui.screens.LoginScreen
import com.xu.vt.ui.screens.ProfileScreen
import com.xu.vt.ui.screens.PromptEditScreen
import com.xu.vt.ui.screens.PromptListScreen
import com.xu.vt.ui.screens.RecordScreen
import com.xu.vt.ui.screens.UpdateDialog
import com.xu.vt.ui.screens.WebPageScreen
import com.xu.vt.ui.screens.WelcomeScreen
import com.xu.vt.ui.theme.VTTheme
import com.xu.vt.viewmodel.PromptViewModel
import com.xu.vt.viewmodel.RecorderViewModel
import java.io.File
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    private fun hasAgreedAnyVersion(context: Context): Boolean {//是否同意任意版本
        // Only the boolean flag is read and the agreed version is ignored, so agreement to any
        // past version counts.
        return context.getSharedPreferences(AppConstants.PREFS_PRIVACY, Context.MODE_PRIVATE)
            .getBoolean(AppConstants.KEY_PRIVACY_AGREED, false)
    }

    /**
     * True when the user never agreed, or agreed a version below the current one.
     */
    private fun needShowWelcome(context: Context): Boolean {//是否需要显示欢迎
        // A missing version key reads as 1. For example, a stored 2 against a current version of 3
        // gives 2 < 3, so the welcome screen shows again.
        val prefs = context.getSharedPreferences(AppConstants.PREFS_PRIVACY, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(AppConstants.KEY_PRIVACY_AGREED, false)) return true//未同意
        // 已同意的隐私政策版本低于当前版本时需重新显示
        return prefs.getInt(AppConstants.KEY_PRIVACY_AGREED_VERSION, 1) < AppConstants.PRIVACY_POLICY_VERSION
    }

    /**
     * Writes the flag and the current policy version in one apply(), so the next needShowWelcome()
     * sees both and returns false.
     */
    private fun markPrivacyAgreed() {//标记隐私政策用户已同意
        getSharedPreferences(AppConstants.PREFS_PRIVACY, Context.MODE_PRIVATE)
            .edit().putBoolean(AppConstants.KEY_PRIVACY_AGREED, true)
            .putInt(AppConstants.KEY_PRIVACY_AGREED_VERSION, AppConstants.PRIVACY_POLICY_VERSION)
            .apply()
    }

    /**
     * Reports consent as granted to the SDK and then initializes it. It is called from onCreate
     * only when consent is already current, or else from the onAgreed callback.
     */
    private fun initUmeng() {//初始化友盟统计
        // 告知 SDK 授权结果
        UMConfigure.submitPolicyGrantResult(applicationContext, true)
        // 初始化友盟 SDK
        UMConfigure.init(
            this,
            getString(R.string.app_key),
            getString(R.string.app_channel),
            1, // 设备类型：手机
            null // pushSecret
        )
        // 开启自动页面采集
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val showWelcome = needShowWelcome(this)
        // True only when welcome shows because the agreed version is outdated, not on a first run.
        // WelcomeScreen receives it as agreed.
        val hasPreviouslyAgreed = showWelcome && hasAgreedAnyVersion(this)
        // While welcome is pending, analytics stays uninitialized until onAgreed runs.
        if (!showWelcome) {//无需显示欢迎
            initUmeng()//初始化友盟统计
            MobclickAgent.onPageStart("MainActivity")//标记主页面开始
            MobclickAgent.onPageEnd("MainActivity")//标记主页面结束
        }
        enableEdgeToEdge()//启用边缘绘制
        // 确保应用在前台时屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            // remember(this) keeps one lambda instance per activity across recompositions.
            // onAgreed stores consent before calling initUmeng, so the SDK starts only after
            // consent is persisted.
            VTApp(
                showWelcome = showWelcome,
                agreed = hasPreviouslyAgreed,
                onAgreed = remember(this) { { markPrivacyAgreed(); initUmeng() } },
                onExit = remember(this) { { finish() } }
            )
        }
    }
}

/**
 * List order is the left-to-right tab order. Each route must equal a NavHost route exactly,
 * because tab selection compares strings.
 */
private val bottomNavItems = listOf(
    BottomNavItem(Route.PROMPTS, Icons.Default.EditNote, "提词"),
    BottomNavItem(Route.HISTORY, Icons.Default.History, "历史"),
    BottomNavItem(Route.PROFILE, Icons.Default.Settings, "设置")
)

/**
 * showWelcome fixes the start destination, and agreed is only forwarded to WelcomeScreen. onAgreed
 * and onExit are supplied by the activity.
 */
@Composable
fun VTApp(showWelcome: Boolean, agreed: Boolean, onAgreed: () -> Unit, onExit: () -> Unit) {
    VTTheme {
        // viewModel() is called outside the NavHost destinations, so it resolves against the
        // activity's store and every screen below shares these two instances.
        val recorderViewModel: RecorderViewModel = viewModel()
        val promptViewModel: PromptViewModel = viewModel()
        val navController: NavHostController = rememberNavController()
        val context = LocalContext.current

        // App 回到前台时注销一次
        LifecycleStartObserver(recorderViewModel)

        // 每次回到前台重新拉取服务端配置
        DisposableEffect(Unit) {
            val owner = ProcessLifecycleOwner.get()
            val observer = ConfigFetchObserver(recorderViewModel)
            // If the process lifecycle is already started when the observer is added, ON_START is
            // replayed at once, so config is also fetched right away.
            owner.lifecycle.addObserver(observer)
            // Returned as the effect result; its dispose() removes the observer when VTApp leaves
            // composition.
            ObserverDisposable(owner, observer)
        }

        // ── 版本检查 ────────────────────────────────────────────
        LaunchedEffect(Unit) {
            // Navigation events start being collected only after this call returns.
            recorderViewModel.checkVersion()
            // Runs once per composition of VTApp, so the navigation events are collected only
            // once; the collection suspends for as long as VTApp is composed.
            collectNavigationEvents(recorderViewModel, navController)
        }

        // ── 版本更新提示弹窗 ────────────────────────────────────────
        val updateInfo by recorderViewModel.updateInfo.collectAsStateWithLifecycle()
        // The dialog appears only while updateInfo is non-null, and dismissing it is routed to
        // consumeUpdateInfo().
        AppUpdateSection(updateInfo, onDismiss = { recorderViewModel.consumeUpdateInfo() })

        val navBackStackEntry by navController.currentBackStackEntryAsState()
        // Null until the NavHost has a back stack entry.
        val currentRoute = navBackStackEntry?.destination?.route
        // A null route is not in this list, so the bar counts as shown before the first entry
        // exists.
        val showBottomBar = currentRoute !in listOf(Route.LOGIN, Route.RECORD, Route.PROMPT_EDIT, Route.WEB_PAGE, Route.WELCOME, Route.FEEDBACK)

        // ── 两次返回退出逻辑（仅主页生效）─────────────────────────
        var lastBackPressTime by remember { mutableStateOf(0L) }
        // Double-back applies only on the prompts tab; on every other route this handler is
        // disabled and back goes to other handlers.
        val shouldHandleBack = showBottomBar && currentRoute == Route.PROMPTS
        BackHandler(enabled = shouldHandleBack) {
            val now = System.currentTimeMillis()
            // lastBackPressTime starts at 0, so the first press always shows the toast. Presses at
            // 10,000 and 11,500 ms differ by 1,500 < 2,000 and exit, while a press at 12,500 ms
            // shows the toast again and restarts the window.
            if (now - lastBackPressTime < 2000) {
                onExit()
            } else {
                lastBackPressTime = now
                Toast.makeText(context, "再按一次退出", Toast.LENGTH_SHORT).show()
            }
        }

        Scaffold(
            bottomBar = {
                if (showBottomBar) {
                    AppBottomBar(
                        currentRoute = currentRoute,
                        onNavigate = { route ->
                            navController.navigate(route) {
                                // Pops back to the prompts tab and saves the popped tabs' state,
                                // and restoreState brings a tab's saved state back.
                                // launchSingleTop stops a repeated tap from stacking a copy.
                                popUpTo(Route.PROMPTS) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    )
                }
            },
            contentWindowInsets = WindowInsets(0.dp)
        ) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = if (showWelcome) Route.WELCOME else Route.PROMPTS,
                modifier = Modifier.padding(innerPadding),
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
            ) {
                composable(Route.WELCOME) {
                    WelcomeScreen(
                        agreed = agreed,
                        onAgree = {
                            onAgreed()
                            navController.navigate(Route.PROMPTS) {
                                // Removes the welcome entry itself, so back from prompts cannot
                                // return to it.
                                popUpTo(Route.WELCOME) { inclusive = true }
                            }
                        },
                        onDecline = { onExit() },
                        onPrivacy = { navController.navigate(Route.webPage(AppConstants.PAGE_PRIVACY)) },
                        onTerms = { navController.navigate(Route.webPage(AppConstants.PAGE_AGREEMENT)) }
                    )
                }

                composable(Route.PROMPTS) {
                    // onRecordPrompt sets the scroll text and prompt id on the shared recorder
                    // model before navigating, so RecordScreen can read them on arrival.
                    PromptListScreen(
                        viewModel = promptViewModel,
                        onEditPrompt = { id -> navController.navigate(Route.promptEdit(id)) },
                        onRecordPrompt = { prompt ->
                            recorderViewModel.updateScrollText(prompt.content, prompt.id)
                            navController.navigate(Route.RECORD)
                        }
                    )
                }

                composable(Route.RECORD) {
                    // 未在录制时由此处理返回
                    val isRecording by recorderViewModel.isRecording.collectAsState()
                    // Disabled while recording, so during a recording back reaches other handlers
                    // instead of popping this screen.
                    BackHandler(enabled = !isRecording) { navController.popBackStack() }
                    // onEdit reads currentPromptId at click time, so it opens whichever prompt the
                    // recorder holds at that moment.
                    RecordScreen(
                        viewModel = recorderViewModel,
                        onNavigatePrompts = { navController.navigate(Route.PROMPTS) },
                        onEdit = {
                            val promptId = recorderViewModel.currentPromptId.value
                            navController.navigate(Route.promptEdit(promptId))
                        },
                        onBack = { navController.popBackStack() }
                    )
                }

                composable(Route.HISTORY) {
                    HistoryScreen(recorderViewModel)
                }

                composable(Route.PROFILE) {
                    // ProfileScreen passes raw route strings, and each one must match a
                    // destination declared in this graph.
                    ProfileScreen(recorderViewModel, onNavigate = { navController.navigate(it) })
                }

                composable(Route.LOGIN) {
                    LoginScreen(
                        viewModel = recorderViewModel,
                        onBack = { navController.popBackStack() }
                    )
                }

                composable(
                    route = Route.PROMPT_EDIT,
                    arguments = listOf(navArgument("promptId") {
                        type = NavType.LongType
                        // A missing argument yields 0, and a null arguments bundle also falls back
                        // to 0 in the read below.
                        defaultValue = 0L
                    })
                ) { backStackEntry ->
                    val promptId = backStackEntry.arguments?.getLong("promptId") ?: 0L
                    // onSave pushes the edited text and id into the recorder model before popping,
                    // so a RecordScreen beneath shows the new text.
                    PromptEditScreen(
                        promptId = promptId,
                        viewModel = promptViewModel,
                        onBack = { navController.popBackStack() },
                        onSave = { content, id ->
                            recorderViewModel.updateScrollText(content, id)
                            navController.popBackStack()
                        }
                    )
                }

                composable(
                    route = Route.WEB_PAGE,
                    arguments = listOf(navArgument("page") {
                        // No default is set, so if the bundle lacks page, the read below falls
                        // back to the agreement page.
                        type = NavType.StringType
                    })
                ) { backStackEntry ->
                    val page = backStackEntry.arguments?.getString("page") ?: AppConstants.PAGE_AGREEMENT
                    WebPageScreen(page = page, onBack = { navController.popBackStack() })
                }

                composable(Route.FEEDBACK) {
                    FeedbackScreen(
                        viewModel = recorderViewModel,
                        onBack = { navController.popBackStack() }
                    )
                }
            }
        }
    }
}

/**
 * App 回到前台时注销一次
 */
@Composable
private fun LifecycleStartObserver(viewModel: RecorderViewModel) {
    // remember keeps the same owner across recompositions, so the DisposableEffect keyed on it
    // registers only once.
    val lifecycleOwner = remember { ProcessLifecycleOwner.get() }
    DisposableEffect(lifecycleOwner) {
        // If the process lifecycle is already started when this observer is added, ON_START is
        // replayed at once and the login check runs then too.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // App 回到前台，已登录则注销
                if (viewModel.userInfo.value.isLoggedIn) {
                    // userInfo is read when the event arrives, so only a session that exists at
                    // that moment is ended.
                    viewModel.logout()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Removing the observer on dispose keeps it, and the view model it holds, from outliving
        // VTApp.
        onDispose { lifecycleOwner.lifecycle.removeObserver(lifecycleObserver) }
    }
}

@Composable
private fun AppBottomBar(currentRoute: String?, onNavigate: (String) -> Unit) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.background,
        tonalElevation = 0.dp
    ) {
        // Builds one item per bottomNavItems entry. An item is selected only when currentRoute
        // equals its route exactly, so no item is selected on other routes.
        bottomNavItems.forEach { item ->
            val selected = currentRoute == item.route
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(item.route) },
                icon = { Icon(item.icon, item.label) },
                label = { Text(item.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
                    unselectedIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    unselectedTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                )
            )
        }
    }
}

// ── 版本更新模块 ────────────────────────────────────────────────
@Composable
private fun AppUpdateSection(
    updateInfo: VersionResponse?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // null means no download is running; a value from 0 to 100 is passed to UpdateDialog as
    // progress.
    var downloadProgress by remember { mutableStateOf<Int?>(null) }
    // An id of 0 or less means no download. Changing the id restarts the polling effect keyed on
    // it.
    var downloadId by remember { mutableStateOf(-1L) }

    // 轮询下载进度
    LaunchedEffect(downloadId) {
        // This early return also covers the reset to -1 on dismiss: the old loop is cancelled and
        // the new run exits here.
        if (downloadId <= 0) return@LaunchedEffect
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        while (true) {
            // Queries only this download's row. A null cursor or a missing row goes straight to
            // the next 500 ms wait.
            val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
            cursor?.use {
                if (it.moveToFirst()) {
                    val bytesIdx = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val totalIdx = it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val statusIdx = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    if (bytesIdx >= 0 && totalIdx >= 0) {
                        val downloaded = it.getLong(bytesIdx)
                        val total = it.getLong(totalIdx)
                        // When the total size is unknown (0 or less), progress keeps its last
                        // value. For example, 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                        // 12,000,000 = 25. Multiplying in Long before dividing keeps integer
                        // division from truncating the percentage to 0.
                        if (total > 0) downloadProgress = (downloaded * 100 / total).toInt()
                    }
                    // A missing status column gives -1, which matches neither end state, so
                    // polling continues.
                    val status = if (statusIdx >= 0) it.getInt(statusIdx) else -1
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        downloadProgress = 100
                        // Progress is set to 100 first, so the dialog shows completion while the
                        // file wait and signer check run.
                        installApk(context, downloadId)
                        return@LaunchedEffect
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        // Resetting to null lets onUpdate's guard pass again, so the user can
                        // retry after a failure.
                        downloadProgress = null
                        return@LaunchedEffect
                    }
                }
            }
            delay(500)
        }
    }

    if (updateInfo != null) {
        // onDismiss clears the local download state as well as the view model's update info; the
        // -1 id ends any polling loop.
        UpdateDialog(
            versionInfo = updateInfo,
            progress = downloadProgress,
            onUpdate = {
                if (downloadProgress == null) {  // 未开始下载才触发
                    // The returned id restarts the polling effect. An id of 0 or less from a
                    // failed enqueue leaves progress null, so a retry is possible.
                    downloadId = startApkDownload(context, updateInfo)
                    if (downloadId <= 0) {
                        Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onDismiss = {
                onDismiss()
                downloadProgress = null
                downloadId = -1
            }
        )
    }
}

/**
 * Returns DownloadManager's id for the enqueued request, or -1 if building or enqueuing throws.
 * Callers treat any value of 0 or less as failure.
 */
private fun startApkDownload(context: Context, info: VersionResponse): Long {
    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The fixed name tt_latest.apk is also the path installApk waits for. Deleting an earlier copy
    // keeps an old file at that path from being taken as this download.
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tt_latest.apk")
    if (file.exists()) file.delete()
    return try {
        val request = DownloadManager.Request(Uri.parse(info.downloadUrl))
            .setTitle("TT提词相机 新版本下载")
            .setDescription("v${info.latestVersion} 正在下载…")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "tt_latest.apk")
            .setMimeType("application/vnd.android.package-archive")
        dm.enqueue(request)
    } catch (e: Exception) {
        // 下载请求失败时返回 -1
        -1L
    }
}

/**
 * Waits for the file, checks its package and signers, then hands a content URI to the system
 * installer. Any exception ends in a toast instead of propagating.
 */
private suspend fun installApk(context: Context, downloadId: Long) {
    val appContext = context.applicationContext
    try {
        val file = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tt_latest.apk")
        // 等待文件出现，最多约 3 秒
        var attempts = 6
        // 6 attempts × 500 ms gives the roughly 3 s cap, and the loop exits as soon as the file
        // exists.
        while (!file.exists() && attempts > 0) {
            delay(500)
            attempts--
        }
        if (!file.exists()) {
            Toast.makeText(appContext, "安装失败：下载文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        // A file that fails the check is deleted and the installer is never launched.
        if (!isSignedLikeInstalledApp(appContext, file)) {
            file.delete()
            Toast.makeText(appContext, "安装失败：安装包校验未通过", Toast.LENGTH_SHORT).show()
            return
        }
        // The authority must equal the one the app's FileProvider is registered under; otherwise
        // getUriForFile throws and the catch below reports the error.
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Grants the installer read access to the content URI. NEW_TASK is needed because
            // startActivity is called on the application context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(this)
        }
    } catch (e: Exception) {
        Toast.makeText(appContext, "安装失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

// 安装包须与当前应用同包名、同签名
private fun isSignedLikeInstalledApp(context: Context, file: File): Boolean {
    // Any null result, package mismatch or exception yields false. Only a readable archive with
    // the same package name and signer set passes.
    val pm = context.packageManager
    return try {
        // API 28 and above read apkContentsSigners from signingInfo; older levels use the
        // deprecated signatures array with the same comparison.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != context.packageName) return false
            val archiveSigners = archive.signingInfo?.apkContentsSigners ?: return false
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val installedSigners = installed.signingInfo?.apkContentsSigners ?: return false
            // Set equality ignores signer order and duplicates, and isNotEmpty stops two empty
            // signer sets from counting as a match.
            archiveSigners.isNotEmpty() && archiveSigners.toSet() == installedSigners.toSet()
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return false
            if (archive.packageName != context.packageName) return false
            @Suppress("DEPRECATION")
            val archiveSigners = archive.signatures ?: return false
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val installedSigners = installed.signatures ?: return false
            archiveSigners.isNotEmpty() && archiveSigners.toSet() == installedSigners.toSet()
        }
    } catch (e: Exception) {
        false
    }
}
