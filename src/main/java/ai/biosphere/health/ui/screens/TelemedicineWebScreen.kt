/*
 * Shows a Compose screen that embeds the patient telemedicine web page in a WebView for a video
 * call with a doctor. The composable chooses one of three states. It shows a sign-in prompt when
 * the session store has no session or the page reaches a login path, and a camera and microphone
 * prompt when runtime permissions are missing. Otherwise it shows the WebView with a loading
 * spinner and a retry banner. createTelemedicineWebView seeds stored cookies, restricts WebView
 * settings and reports page events back into the screen's state through callbacks. Page media
 * requests are granted only for the portal's scheme and host and only for resources whose Android
 * permission is held.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.data.PlatformSessionStore
import ai.biosphere.health.ui.localization.AppLanguage
import ai.biosphere.health.ui.localization.LanguageController
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

/**
 * Appended to the portal base URL, whose trailing slashes are trimmed, to form the first page the
 * WebView loads.
 */
private const val TELEMED_PATH = "/virtual-doctor"

/**
 * Suppresses the lint warning about enabling JavaScript, which the WebView built here needs to run
 * the page and the injected snippets.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun RealDoctorTelemedicineScreen(
    languageController: LanguageController,
    onBack: () -> Unit,
    onOpenClinic: () -> Unit
) {
    val context = LocalContext.current
    // Keyed to the context, so a new store is made only when the context changes.
    val sessionStore = remember(context) { PlatformSessionStore(context) }
    val strings = languageController.strings

    // Seeded from the current grants at first composition and afterwards changed only by the
    // launcher result below.
    var permissionsGranted by remember { mutableStateOf(context.hasMediaPermissions()) }
    // Both flags come from hasSession at first composition: with a session the spinner shows until
    // the page finishes, and without one the sign-in prompt shows and no WebView is ever created.
    var needsLogin by remember { mutableStateOf(!sessionStore.hasSession) }
    var webLoading by remember { mutableStateOf(sessionStore.hasSession) }
    var webError by remember { mutableStateOf<String?>(null) }
    // Held in a MutableState so the retry button and the disposer see the same WebView that the
    // factory creates; webViewRef delegates to it.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    var webViewRef by webViewState

    // Both permissions must map to true; a missing key, for example after the dialog is dismissed,
    // counts as denied because null == true is false.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        permissionsGranted = result[Manifest.permission.CAMERA] == true &&
            result[Manifest.permission.RECORD_AUDIO] == true
    }

    // Keyed to Unit, so the system dialog is requested automatically only once per entry into
    // composition; later requests come from the Allow button.
    LaunchedEffect(Unit) {
        if (!permissionsGranted) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            )
        }
    }

    // Uses the controller's layout direction so the whole scaffold follows the current language's
    // reading direction.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        Scaffold(
            topBar = {
                TelemedicineTopBar(
                    title = strings.realDoctor,
                    languageController = languageController,
                    onBack = onBack
                )
            }
        ) { padding ->
            when {
                // Branch order matters: the session check comes before the permission check, so a
                // signed-out user sees the sign-in prompt even if permissions are missing, and the
                // WebView exists only when both checks pass.
                needsLogin -> TelemedicineLoginRequired(
                    arabic = languageController.language == AppLanguage.AR,
                    onOpenClinic = onOpenClinic,
                    modifier = Modifier.padding(padding)
                )
                !permissionsGranted -> MediaPermissionRequired(
                    arabic = languageController.language == AppLanguage.AR,
                    onGrant = {
                        permissionLauncher.launch(
                            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                        )
                    },
                    modifier = Modifier.padding(padding)
                )
                else -> {
                    Box(modifier = Modifier.padding(padding).fillMaxSize()) {
                        // factory runs once when the view enters composition; update runs on later
                        // recompositions and re-sends the current language. The callbacks write
                        // screen state, so page events drive the spinner, the error banner and the
                        // login branch.
                        AndroidView(
                            modifier = Modifier.fillMaxSize(),
                            factory = { ctx ->
                                createTelemedicineWebView(
                                    context = ctx,
                                    sessionStore = sessionStore,
                                    language = languageController.language,
                                    onLoading = { webLoading = it },
                                    onAuthRequired = {
                                        needsLogin = true
                                        webLoading = false
                                    },
                                    onError = {
                                        webError = it
                                        webLoading = false
                                    }
                                ).also { webView ->
                                    webViewRef = webView
                                    // webViewRef is assigned before the load, so Retry can reload
                                    // this same instance.
                                    webView.loadUrl(patientWebUrl())
                                }
                            },
                            update = { webView ->
                                syncWebLanguage(webView, languageController.language)
                            }
                        )

                        // Declared after the AndroidView in the Box, so the spinner draws on top
                        // of the page.
                        if (webLoading) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }

                        // Only main-frame failures set webError, and the banner stays until Retry
                        // clears it.
                        webError?.let { message ->
                            Column(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(message, color = MaterialTheme.colorScheme.error)
                                Spacer(Modifier.height(8.dp))
                                // Clears the error and shows the spinner before reloading;
                                // onPageStarted and onPageFinished then drive webLoading again. If
                                // no WebView was created, only the state changes.
                                OutlinedButton(
                                    onClick = {
                                        webError = null
                                        webLoading = true
                                        webViewRef?.reload()
                                    }
                                ) {
                                    Icon(Icons.Default.Refresh, contentDescription = null)
                                    Text(
                                        if (languageController.language == AppLanguage.AR) {
                                            " إعادة المحاولة"
                                        } else {
                                            " Retry"
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Keyed to Unit, so the holder filled by the factory is handed over once, and the result of
    // TelemedicineWebViewDisposer is what Compose runs when the screen leaves composition.
    DisposableEffect(Unit) { TelemedicineWebViewDisposer(webViewState) }
}

private fun createTelemedicineWebView(
    context: Context,
    sessionStore: PlatformSessionStore,
    language: AppLanguage,
    onLoading: (Boolean) -> Unit,
    onAuthRequired: () -> Unit,
    onError: (String) -> Unit
): WebView {
    // Runs before the WebView exists so the very first request already carries the stored session
    // cookies.
    seedSessionCookies(sessionStore)

    return WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // Lets page audio and video start without an extra tap inside the web content.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Mixed content is refused, file and content URLs are blocked, and pages cannot open new
        // windows.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.setSupportMultipleWindows(false)

        CookieManager.getInstance().setAcceptCookie(true)
        // First-party cookies are accepted, but third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)

        webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Queues the decision on the view's thread; the request is answered later through
                // grant or deny.
                post {
                    // Only the patient web origin may use the camera or microphone.
                    if (!request.origin.isTrustedPatientWebUrl()) {
                        request.deny()
                        return@post
                    }

                    val hasCamera = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                    val hasMic = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                    // Keeps a requested resource only if it is video capture with the camera
                    // granted or audio capture with the microphone granted, and drops every other
                    // type. For example, a video and audio request with only the camera granted
                    // grants just video.
                    val granted = request.resources.filter { resource ->
                        when (resource) {
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> hasCamera
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> hasMic
                            else -> false
                        }
                    }.toTypedArray()

                    // A request where nothing survives the filter is denied outright, so grant
                    // never receives an empty array.
                    if (granted.isNotEmpty()) {
                        request.grant(granted)
                    } else {
                        request.deny()
                    }
                }
            }
        }

        webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation and returning false lets the WebView load it.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // Checked before the origin test, so a login path on any host opens the sign-in
                // prompt instead of being silently dropped.
                if (isLoginUrl(url)) {
                    onAuthRequired()
                    return true
                }
                // Navigations away from the portal's scheme and host are cancelled and not opened
                // anywhere else.
                if (!request.url.isTrustedPatientWebUrl()) {
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
                onLoading(true)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // loadUrl does not pass through shouldOverrideUrlLoading, so a login page reached
                // by the first load is caught here. The spinner is cleared by onAuthRequired
                // rather than by onLoading.
                if (url != null && isLoginUrl(url)) {
                    onAuthRequired()
                    return
                }
                // Uses the language captured when the WebView was created, while the AndroidView
                // update block sends the current one.
                syncWebLanguage(view, language)
                injectEmbeddedTelemedicineCss(view)
                onLoading(false)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Subresource failures are ignored. When the platform gives no description, a
                // fixed English message is used.
                if (request.isForMainFrame) {
                    onError(error.description?.toString() ?: "Unable to open telemedicine")
                }
            }
        }
    }
}

// Copies the stored session cookies into the WebView cookie store; the auth cookie is marked HttpOnly.
private fun seedSessionCookies(sessionStore: PlatformSessionStore) {
    // Walks the stored header by splitting on ';', trimming, and keeping parts that contain '='.
    // For example, "a=1; biosphere_auth=xyz" stores "a=1; Path=/; Secure; SameSite=Lax" and the
    // auth pair with HttpOnly added.
    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptCookie(true)
    sessionStore.cookieHeader
        ?.split(';')
        ?.mapNotNull { it.trim().takeIf { part -> '=' in part } }
        ?.forEach { cookiePair ->
            val isAuth = cookiePair.startsWith("biosphere_auth=", ignoreCase = true)
            val attrs = if (isAuth) {
                "; Path=/; Secure; HttpOnly; SameSite=Lax"
            } else {
                "; Path=/; Secure; SameSite=Lax"
            }
            // Every pair is set against the portal base URL, whatever domain it came from.
            cookieManager.setCookie(patientWebBaseUrl(), "$cookiePair$attrs")
        }
    // Writes the cookie store to persistent storage before the first load.
    cookieManager.flush()
}

// Stores the app language in the page's local storage and reloads the page when it differs.
private fun syncWebLanguage(webView: WebView, language: AppLanguage) {
    val locale = if (language == AppLanguage.AR) "" else ""
    // Reloads only when the stored value differs, so the call made again after the reload finds a
    // match and stops. Storage exceptions are swallowed.
    webView.evaluateJavascript(
        """
        (function(){
          try {
            var wanted='$locale';
            if (window.localStorage.getItem('biosphere.locale') !== wanted) {
              window.localStorage.setItem('biosphere.locale', wanted);
              window.location.reload();
            }
          } catch(e) {}
        })();
        """.trimIndent(),
        null
    )
}

// Hides the web app's own navigation chrome so only the video call fills the embedded view.
private fun injectEmbeddedTelemedicineCss(webView: WebView) {
    // The id guard makes repeated calls on the same document add one style element; a reload gives
    // a fresh document, so the style is added again.
    webView.evaluateJavascript(
        """
(function(){
  try {
    if (document.getElementById('biosphere-android-embed-style')) return;
    var style=document.createElement('style');
    style.id='biosphere-android-embed-style';
    style.innerHTML=`
      .v12-sidebar,.v12-topbar,.v12-page-title,.v12-scrim{display:none!important;}
      .v12-shell{display:block!important;min-height:100vh!important;}
      .v12-stage{display:block!important;}
      .v12-content{padding:10px!important;max-width:none!important;}
      .v12-video-stage{min-height:calc(100vh - 110px)!important;}
      body{overscroll-behavior:none;}
    `;
    document.head.appendChild(style);
  } catch(e) {}
})();
        """.trimIndent(),
        null
    )
}

/**
 * True only when both the camera and the microphone are granted.
 */
private fun Context.hasMediaPermissions(): Boolean {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
}

/**
 * Read from the system property with a fixed default. Trailing slashes are trimmed so appending
 * TELEMED_PATH yields exactly one slash.
 */
private fun patientWebBaseUrl(): String = System.getProperty("biosphere.telemedPortal", "https://telemed-portal.example").trimEnd('/')

private fun patientWebUrl(): String = patientWebBaseUrl() + TELEMED_PATH

/**
 * Checks only the path prefix and ignores the host, so "/login", "/login/reset" and "/loginx" all
 * match. A null path or a parse failure gives false.
 */
private fun isLoginUrl(url: String): Boolean {
    return runCatching {
        val path = Uri.parse(url).path
        path?.startsWith("/login") == true
    }.getOrDefault(false)
}

/**
 * Compares only the scheme and host with the base URL, so a different port or path still passes.
 * The base is parsed again on every call.
 */
private fun Uri.isTrustedPatientWebUrl(): Boolean {
    val base = Uri.parse(patientWebBaseUrl())
    return scheme == base.scheme && host == base.host
}

@Composable
private fun TelemedicineTopBar(
    title: String,
    languageController: LanguageController,
    onBack: () -> Unit
) {
    // The back icon calls onBack, and the action toggles the language through the controller, with
    // a label chosen by the current language.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = languageController.strings.back
                )
            }
        },
        actions = {
            TextButton(onClick = languageController::toggle) {
                Text(
                    if (languageController.language == AppLanguage.EN) {
                        ""
                    } else {
                        ""
                    }
                )
            }
        }
    )
}

@Composable
private fun TelemedicineLoginRequired(
    arabic: Boolean,
    onOpenClinic: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Centered prompt shown instead of the WebView when no session exists or the page reached a
    // login path.
    Column(
        modifier = modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.height(56.dp))
        Spacer(Modifier.height(16.dp))
        Text(
            if (arabic) "سجّل الدخول إلى حساب BioSphere أولاً" else "Sign in to your BioSphere account first",
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (arabic) {
                "افتح قسم العيادة وسجّل الدخول، ثم عد إلى مكالمة الطبيب."
            } else {
                "Open Clinic, sign in, then return to the doctor video call."
            }
        )
        Spacer(Modifier.height(18.dp))
        // Delegates to the caller. This screen never clears needsLogin itself, so the prompt
        // remains until the screen is composed anew.
        Button(onClick = onOpenClinic) {
            Text(if (arabic) "فتح العيادة" else "Open Clinic")
        }
    }
}

@Composable
private fun MediaPermissionRequired(
    arabic: Boolean,
    onGrant: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Centered prompt shown while either the camera or the microphone permission is missing.
    Column(
        modifier = modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.VideoCall, contentDescription = null, modifier = Modifier.height(56.dp))
        Spacer(Modifier.height(16.dp))
        Text(
            if (arabic) {
                "يلزم إذن الكاميرا والميكروفون"
            } else {
                "Camera and microphone access required"
            },
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (arabic) {
                "تُستخدم الأذونات فقط عند بدء الاستشارة المرئية."
            } else {
                "These permissions are used only when you start a video consultation."
            }
        )
        Spacer(Modifier.height(18.dp))
        // Re-launches the same two-permission request; the launcher result decides whether the
        // WebView branch appears.
        Button(onClick = onGrant) {
            Text(if (arabic) "" else "Allow")
        }
    }
}
