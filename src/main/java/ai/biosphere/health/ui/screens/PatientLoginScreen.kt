/*
 * Renders the patient sign-in screen, which has four modes held in the authMode string: "login",
 * "register", "request" (ask for a reset link) and "confirm" (set a new password from a reset
 * token). The fields and their validation are local Compose state, while network work, progress
 * flags and result messages come from HealthAppViewModel. The action button checks the input
 * locally and, only if every check passes, hands it to one of loginToPlatform,
 * requestPasswordReset or confirmPasswordReset. Mode changes go through changeMode, which wipes
 * the secret fields and any pending account message. Every visible string is picked per language
 * through language.text, and the layout direction comes from LanguageController.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.model.PlatformAuthState
import ai.biosphere.health.ui.localization.LanguageController
import ai.biosphere.health.ui.theme.biosphereBackground
import ai.biosphere.health.ui.theme.biosphereBlue
import ai.biosphere.health.ui.theme.biosphereMuted
import ai.biosphere.health.viewmodel.HealthAppViewModel
import android.net.Uri
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Stateless apart from local UI state: progress flags, messages and auth state are read from
 * viewModel on each recomposition, so the screen updates when the view model's observable state
 * changes.
 */
@Composable
fun PatientLoginScreen(
    viewModel: HealthAppViewModel,
    languageController: LanguageController,
) {
    // language.text receives three variants of each string, English first. The language is read
    // again on every recomposition, so a toggle relabels every text in place.
    val language = languageController.language
    // identifier, passwordVisible and authMode use rememberSaveable, so they survive configuration
    // changes. The password, confirmation, reset input and error below use plain remember, so they
    // are not written into saved instance state and reset to empty on recreation.
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // Expected values are "login", "register", "request" and "confirm". Any other value falls into
    // the else branches and is labelled like login, but the email check in onClick would still
    // apply to it.
    var authMode by rememberSaveable { mutableStateOf("login") }
    var passwordConfirmation by remember { mutableStateOf("") }
    var resetInput by remember { mutableStateOf("") }
    // Holds errors raised by the local checks in the button handler. It is cleared at the start of
    // each click and on every mode change.
    var localFieldError by remember { mutableStateOf<String?>(null) }
    // A single flag disables every input and the action button while a login or account request
    // runs or the platform session is being checked.
    val isBusy = viewModel.clinicLoginInProgress ||
        viewModel.accountRequestInProgress ||
        viewModel.platformAuthState == PlatformAuthState.CHECKING
    // Only "request" hides the password. For example, login needs identifier plus password, while
    // request needs only the email.
    val requiresPassword = authMode != "request"
    // True only in the two modes that set a password, so only they show the confirmation field and
    // run the length and match checks.
    val requiresNewPassword = authMode == "register" || authMode == "confirm"

    // Switching modes clears every secret field and any pending message.
    fun changeMode(next: String) {
        authMode = next
        password = ""
        passwordConfirmation = ""
        resetInput = ""
        localFieldError = null
        // Clears the view model's account message so a result from one mode is not shown under
        // another mode's form.
        viewModel.clearAccountRequestMessage()
    }

    // Provides the controller's layout direction to everything below, so the whole screen mirrors
    // when a right-to-left language is chosen.
    CompositionLocalProvider(LocalLayoutDirection provides languageController.layoutDirection) {
        // Navigation-bar and keyboard insets are applied before verticalScroll, so the scrollable
        // area sits above the keyboard and the card can be scrolled into view while typing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(biosphereBackground)
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Switches the language through the controller. Because language is read at
                    // the top, every string recomposes.
                    TextButton(onClick = languageController::toggle) {
                        Text(languageController.strings.language)
                    }
                }
                Surface(
                    modifier = Modifier.size(66.dp),
                    shape = CircleShape,
                    color = biosphereBlue,
                ) {
                    // The lock badge is decorative, so it has no content description.
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.padding(18.dp),
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "BioSphere",
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    language.text(
                        "Secure patient access",
                        "الوصول الآمن للمريض",
                        "دسترسی امن بیمار",
                    ),
                    color = biosphereMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(24.dp))

                ElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                    ) {
                        // The card title follows authMode, with else covering "login".
                        Text(
                            when (authMode) {
                                "register" -> language.text(
                                    "Create account",
                                    "إنشاء حساب",
                                    "ایجاد حساب",
                                )
                                "confirm" -> language.text(
                                    "Set new password",
                                    "كلمة مرور جديدة",
                                    "تعیین رمز جدید",
                                )
                                "request" -> language.text(
                                    "Forgot password?",
                                    "استعادة الحساب",
                                    "رمز را فراموش کرده‌اید؟",
                                )
                                else -> language.text(
                                    "Sign in",
                                    "تسجيل الدخول",
                                    "ورود",
                                )
                            },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            when (authMode) {
                                "register" -> language.text(
                                    "Create your BioSphere patient account using your email address.",
                                    "أنشئ حساب المريض باستخدام بريدك الإلكتروني.",
                                    "با ایمیل خود حساب بیمار BioSphere را ایجاد کنید.",
                                )
                                "confirm" -> language.text(
                                    "Paste the reset link from your email and choose a new password.",
                                    "الصق الرابط من بريدك واختر كلمة مرور جديدة.",
                                    "پیوند بازیابی را از ایمیل کپی کنید و رمز جدیدی انتخاب کنید.",
                                )
                                "request" -> language.text(
                                    "Enter your account email to request a password reset link.",
                                    "أدخل بريد حسابك لطلب رابط استعادة كلمة المرور.",
                                    "ایمیل حساب را برای دریافت پیوند بازیابی وارد کنید.",
                                )
                                else -> language.text(
                                    "Use your BioSphere patient account. The server session is verified before the app opens.",
                                    "استخدم حساب المريض في BioSphere.",
                                    "با حساب بیمار BioSphere وارد شوید. نشست شما پیش از ورود بررسی می‌شود.",
                                )
                            },
                            color = biosphereMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(18.dp))

                        // Confirm mode identifies the account by the reset token, so the
                        // identifier field is hidden there. Its value is still kept in state.
                        if (authMode != "confirm") {
                            OutlinedTextField(
                                value = identifier,
                                onValueChange = { identifier = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(
                                        language.text(
                                            if (authMode == "login") "Email or username" else "Email address",
                                            if (authMode == "login") "البريد الإلكتروني أو اسم المستخدم" else "البريد الإلكتروني",
                                            if (authMode == "login") "ایمیل یا نام کاربری" else "نشانی ایمیل",
                                        ),
                                    )
                                },
                                singleLine = true,
                                enabled = !isBusy,
                            )
                        }
                        // This spacer is emitted in every mode, including confirm, where the
                        // identifier field above it is absent.
                        Spacer(Modifier.height(12.dp))

                        if (authMode == "confirm") {
                            // Not singleLine, so a long pasted reset link can wrap instead of
                            // scrolling horizontally.
                            OutlinedTextField(
                                value = resetInput,
                                onValueChange = { resetInput = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(
                                        language.text(
                                            "Reset link or token from your email",
                                            "رابط استعادة كلمة المرور",
                                            "پیوند یا کد بازیابی از ایمیل",
                                        ),
                                    )
                                },
                                enabled = !isBusy,
                            )
                            Spacer(Modifier.height(12.dp))
                        }

                        // Shown in login, register and confirm. In register and confirm it holds
                        // the new password that the confirmation field must match.
                        if (requiresPassword) {
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(
                                        language.text(
                                            "Password",
                                            "كلمة المرور",
                                            "رمز عبور",
                                        ),
                                    )
                                },
                                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                                trailingIcon = {
                                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                        Icon(
                                            imageVector = if (passwordVisible) Icons.Default.VisibilityOff
                                                else Icons.Default.Visibility,
                                            contentDescription = if (passwordVisible) "Hide password" else "Show password",
                                        )
                                    }
                                },
                                visualTransformation = if (passwordVisible) VisualTransformation.None
                                    else PasswordVisualTransformation(),
                                singleLine = true,
                                enabled = !isBusy,
                            )
                        }

                        // The hint text below states the same 8-character and 72-byte limits that
                        // onClick enforces.
                        if (requiresNewPassword) {
                            Spacer(Modifier.height(12.dp))
                            OutlinedTextField(
                                value = passwordConfirmation,
                                onValueChange = { passwordConfirmation = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(
                                        language.text(
                                            "Confirm password",
                                            "تأكيد كلمة المرور",
                                            "تأیید رمز عبور",
                                        ),
                                    )
                                },
                                visualTransformation = if (passwordVisible) VisualTransformation.None
                                    else PasswordVisualTransformation(),
                                singleLine = true,
                                enabled = !isBusy,
                            )
                            Text(
                                language.text(
                                    "At least 8 characters; maximum 72 UTF-8 bytes.",
                                    "8 أحرف على الأقل",
                                    "حداقل ۸ نویسه و حداکثر ۷۲ بایت در UTF-8.",
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = biosphereMuted,
                            )
                        }

                        // Local validation errors appear above any message from the view model.
                        localFieldError?.let {
                            Text(text = it, color = MaterialTheme.colorScheme.error)
                        }
                        // The view model's account-request message is shown in error colour when
                        // the request failed and in muted colour otherwise.
                        viewModel.accountRequestMessage?.let { message ->
                            Spacer(Modifier.height(12.dp))
                            Text(
                                text = message,
                                color = if (viewModel.accountRequestFailed) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    biosphereMuted
                                },
                            )
                        }
                        // Platform auth messages are shown only in login and register modes, and
                        // blank messages are skipped. The text is red only when the state is
                        // UNAUTHENTICATED.
                        if (authMode == "login" || authMode == "register") {
                            viewModel.platformAuthMessage?.takeIf { it.isNotBlank() }?.let { message ->
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    text = message,
                                    color = if (viewModel.platformAuthState == PlatformAuthState.UNAUTHENTICATED) {
                                        MaterialTheme.colorScheme.error
                                    } else biosphereMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }

                        Spacer(Modifier.height(18.dp))
                        // enabled requires not busy, a non-blank reset input in confirm mode or a
                        // non-blank identifier otherwise, and a non-blank password whenever one is
                        // required. onClick then runs the checks in this order: email format,
                        // password length, confirmation match, then dispatch by mode. The first
                        // failure sets localFieldError and returns without calling the view model.
                        Button(
                            onClick = {
                                localFieldError = null
                                val loginInput = authMode == "login" || authMode == "confirm"
                                if (!loginInput && !Patterns.EMAIL_ADDRESS.matcher(identifier.trim()).matches()) {
                                    // Local error texts are fixed English strings and are not
                                    // passed through language.text.
                                    localFieldError = "Please enter a valid email address."
                                    return@Button
                                }
                                if (requiresNewPassword) {
                                    // length counts UTF-16 chars and the byte test counts UTF-8
                                    // bytes. For example, eight ASCII letters give 8 chars and 8
                                    // bytes and pass. Forty two-byte letters give 40 chars but 80
                                    // bytes and fail the 72-byte limit.
                                    if (password.length < 8 ||
                                        password.toByteArray(Charsets.UTF_8).size > 72
                                    ) {
                                        localFieldError = "Use at least 8 characters and no more than 72 UTF-8 bytes."
                                        return@Button
                                    }
                                }
                                if (requiresNewPassword && password != passwordConfirmation) {
                                    localFieldError = "Passwords do not match."
                                    return@Button
                                }
                                if (authMode == "request") {
                                    // Request mode sends only the identifier. The result appears
                                    // later through accountRequestMessage.
                                    viewModel.requestPasswordReset(identifier)
                                } else if (authMode == "confirm") {
                                    // A pasted link carries the token in its query; anything else is taken as the token itself.
                                    val token = if (resetInput.trim().startsWith("https://")) {
                                        runCatching { Uri.parse(resetInput.trim()).getQueryParameter("token") }
                                            .getOrNull().orEmpty()
                                    } else {
                                        resetInput.trim()
                                    }
                                    // A link without a token, or whitespace-only input, stops here
                                    // with an error instead of calling confirmPasswordReset.
                                    if (token.isBlank()) {
                                        localFieldError = "Paste the complete reset link or token from your email."
                                    } else {
                                        viewModel.confirmPasswordReset(token, password)
                                    }
                                } else {
                                    // Login and register share one call, and the third argument is
                                    // true only in register mode.
                                    viewModel.loginToPlatform(
                                        identifier,
                                        password,
                                        authMode == "register",
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isBusy &&
                                (if (authMode == "confirm") resetInput.isNotBlank() else identifier.isNotBlank()) &&
                                (!requiresPassword || password.isNotBlank()),
                        ) {
                            // While busy, a small spinner sits before the label. The button is
                            // disabled in that state anyway, so the spinner only signals progress.
                            if (isBusy) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.size(10.dp))
                            }
                            // The button label follows authMode like the title, with else covering
                            // login.
                            Text(
                                when (authMode) {
                                    "register" -> language.text(
                                        "Create account",
                                        "إنشاء حساب",
                                        "ایجاد حساب",
                                    )
                                    "confirm" -> language.text(
                                        "Update password",
                                        "تحديث كلمة المرور",
                                        "به‌روزرسانی رمز عبور",
                                    )
                                    "request" -> language.text(
                                        "Request reset link",
                                        "طلب رابط الاستعادة",
                                        "درخواست پیوند بازیابی",
                                    )
                                    else -> language.text(
                                        "Secure sign in",
                                        "دخول آمن",
                                        "ورود امن",
                                    )
                                },
                            )
                        }

                        if (authMode == "login") {
                            TextButton(
                                onClick = { changeMode("register") },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isBusy,
                            ) {
                                Text(
                                    language.text(
                                        "New to BioSphere? Create account",
                                        "إنشاء حساب جديد",
                                        "در BioSphere حساب ندارید؟ حساب بسازید",
                                    ),
                                )
                            }
                            TextButton(
                                onClick = { changeMode("request") },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isBusy,
                            ) {
                                Text(
                                    language.text(
                                        "Forgot password?",
                                        "نسيت كلمة المرور؟",
                                        "رمز را فراموش کرده‌اید؟",
                                    ),
                                )
                            }
                        } else {
                            if (authMode == "request") {
                                TextButton(
                                    onClick = { changeMode("confirm") },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !isBusy,
                                ) {
                                    Text(
                                        language.text(
                                            "I have a reset link",
                                            "لدي رابط الاستعادة",
                                            "پیوند بازیابی را دارم",
                                        ),
                                    )
                                }
                            }
                            TextButton(
                                onClick = { changeMode("login") },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isBusy,
                            ) {
                                Text(
                                    language.text(
                                        "Back to sign in",
                                        "العودة لتسجيل الدخول",
                                        "بازگشت به ورود",
                                    ),
                                )
                            }
                        }

                        // The retry link appears only on the login form after the platform session
                        // check ended in ERROR and nothing is running. It calls
                        // verifyPlatformSession directly and does not touch the form fields.
                        if (authMode == "login" && viewModel.platformAuthState == PlatformAuthState.ERROR && !isBusy) {
                            Spacer(Modifier.height(8.dp))
                            TextButton(
                                onClick = viewModel::verifyPlatformSession,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    language.text(
                                        "Retry secure session check",
                                        "إعادة فحص الاتصال",
                                        "بررسی دوباره\u0654 اتصال امن",
                                    ),
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                // The footer is outside the card, so it shows in every mode.
                Text(
                    language.text(
                        "BioSphere does not expose patient data before session verification.",
                        "BioSphere لا يعرض بيانات المريض قبل التحقق من الجلسة.",
                        "BioSphere داده‌های بیمار را پس از تأیید نشست نمایش می‌دهد.",
                    ),
                    color = biosphereMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
