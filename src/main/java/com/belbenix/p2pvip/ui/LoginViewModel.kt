/*
 * Holds the login form and panel-branding state as Compose state and signs the user in against a
 * list of server URLs. Panel config is pulled into PreferenceManager by the repository, and
 * applyFromPreferences then copies it back into the observable fields. Login checks its input
 * first, outside any coroutine. It then tries each normalized candidate URL in order under a
 * mutex. A success saves the credentials, preloads Live categories into the disk cache, and keeps
 * the loader up for a minimum time before calling onSuccess.
 */
package com.belbenix.p2pvip.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.NetworkClients
import com.belbenix.p2pvip.data.PanelConfigRepository
import com.belbenix.p2pvip.data.PanelDnsEntry
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.data.XtreamService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class LoginViewModel(
    private val preferenceManager: PreferenceManager,
    private val panelRepository: PanelConfigRepository,
    private val catalogCache: CatalogDiskCache,
) : ViewModel() {

    /** Serializa tentativas de login. */
    private val loginMutex = Mutex()

    /** Pausa antes de pedir as categorias Live. */
    private val STAGGER_MS = 1200L

    /** Pausa após autenticação. */
    private val POST_AUTH_PAUSE_MS = 1850L

    /** Duração mínima do loader no login. */
    private val MIN_LOGIN_LOADER_MS = 5500L

    /**
     * Overwritten by applyFromPreferences with the first candidate URL, and set to the winning
     * candidate after a successful login.
     */
    var url by mutableStateOf("")
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var isLoading by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)

    /** Lista de DNS do painel. */
    var dnsList by mutableStateOf<List<PanelDnsEntry>>(preferenceManager.getDnsList())

    /** Modo de login do painel (`code` usa a senha padrão do painel). */
    var loginMode by mutableStateOf(preferenceManager.getPanelLoginMode())

    var panelLogoLogin by mutableStateOf(preferenceManager.getPanelLogoLogin())
    var panelWallpaperLogin by mutableStateOf(preferenceManager.getPanelWallpaperLogin())
    var panelSyncMessage by mutableStateOf<String?>(null)

    /**
     * Username and password are loaded before applyFromPreferences, which never touches them. The
     * launched refresh then reapplies preferences and may replace url and the branding fields
     * again.
     */
    init {
        username = preferenceManager.getUser()
        password = preferenceManager.getPass()
        applyFromPreferences()
        viewModelScope.launch { pullPanelConfig() }
    }

    fun syncPanelFromRemote() {
        viewModelScope.launch { pullPanelConfig(force = true) }
    }

    fun refreshPanelOnResume() {
        viewModelScope.launch { pullPanelConfig(force = false) }
    }

    /**
     * applyFromPreferences runs whether or not the refresh saved anything. The repository's
     * message is shown only when nothing was saved.
     */
    private suspend fun pullPanelConfig(force: Boolean = false) {
        val r = panelRepository.refreshInto(preferenceManager, force)
        applyFromPreferences()
        panelSyncMessage = if (r.saved) null else r.message
    }

    fun applyFromPreferences() {
        dnsList = preferenceManager.getDnsList()
        loginMode = preferenceManager.getPanelLoginMode()
        panelLogoLogin = preferenceManager.getPanelLogoLogin()
        panelWallpaperLogin = preferenceManager.getPanelWallpaperLogin().trim()
        // The fallback is reached only when neither the DNS entries nor the stored URL normalize
        // to non-empty text.
        val suggested = dnsCandidatesOrdered().firstOrNull()
        url = suggested ?: preferenceManager.getUrl().trim()
    }

    /** Ordem: lista DNS (painel) + URL antiga que não esteja na lista. */
    private fun dnsCandidatesOrdered(): List<String> {
        // LinkedHashSet keeps first-seen order and drops duplicates. A stored URL equal to a DNS
        // entry is therefore tried once, in the DNS entry's position.
        val ordered = LinkedHashSet<String>()
        dnsList.forEach { e ->
            val n = normalizeXtreamBaseUrl(e.url)
            if (n.isNotEmpty()) ordered.add(n)
        }
        val legacy = normalizeXtreamBaseUrl(preferenceManager.getUrl())
        if (legacy.isNotEmpty()) ordered.add(legacy)
        return ordered.toList()
    }

    private fun normalizeXtreamBaseUrl(raw: String): String {
        var u = raw.trim().trimEnd('/')
        if (u.isEmpty()) return ""
        if (!u.startsWith("http://", ignoreCase = true) && !u.startsWith("https://", ignoreCase = true)) {
            u = "http://$u"
        }
        return u.trimEnd('/')
    }

    /**
     * Falls back to index 0 when the URL matches no DNS entry, such as a stored URL that is not in
     * the panel list.
     */
    private fun dnsIndexForUrl(usedUrl: String): Int {
        val n = normalizeXtreamBaseUrl(usedUrl)
        val idx = dnsList.indexOfFirst { normalizeXtreamBaseUrl(it.url) == n }
        return if (idx >= 0) idx else 0
    }

    /**
     * Only HTTP 401 stops the loop. Any other failure, including non-HTTP exceptions, moves on to
     * the next candidate.
     */
    private fun shouldTryNextDnsAfterFailure(e: Exception): Boolean {
        if (e is HttpException && e.code() == 401) return false
        return true
    }

    /**
     * HTTP 429 gets its own retry hint. Other HTTP codes show only the code, and non-HTTP errors
     * show the exception's localized message.
     */
    private fun formatLoginFailure(e: Exception): String {
        if (e is HttpException) {
            if (e.code() == 429) {
                return "Servidor limitou pedidos (HTTP 429). Aguarde um minuto e toque em CONECTAR de novo."
            }
            return "Erro de conexão: HTTP ${e.code()}"
        }
        return "Erro de conexão: ${e.localizedMessage}"
    }

    /**
     * Pré-carrega as categorias Live para o cache em disco; falhas são ignoradas.
     */
    private suspend fun bootstrapLiveCategoriesOnly(
        baseUrl: String,
        username: String,
        password: String,
        svc: XtreamService,
    ) {
        // A blank key returns before the stagger delay, so no category request is made.
        val key = catalogKey(baseUrl, username).takeIf { it.isNotBlank() } ?: return
        try {
            delay(STAGGER_MS)
            val liveCats = svc.getLiveCategories(username, password)
            // An empty list leaves the cache, the last category id and the bootstrap flag
            // unchanged.
            if (liveCats.isNotEmpty()) {
                catalogCache.writeLiveCategories(key, liveCats)
                preferenceManager.setLastLiveCategoryId(liveCats.first().category_id)
                preferenceManager.markLoginLiveBootstrapDone()
            }
        } catch (_: Exception) {
            /* Falha ignorada */
        }
    }

    private fun catalogKey(baseUrl: String, username: String): String {
        val u = baseUrl.trim().trimEnd('/')
        val usr = username.trim()
        if (u.isEmpty() || usr.isEmpty()) return ""
        return "$u|$usr"
    }

    /**
     * Every check before isLoading is set returns synchronously with only errorMessage changed.
     * The loader stays off in those cases.
     */
    fun login(onSuccess: () -> Unit) {
        val mode = loginMode
        val userInput = username.trim()
        val enteredPass = password.trim()
        // Read in every mode but used only when mode is "code". The typed password is ignored in
        // that mode.
        val panelPass = preferenceManager.getEffectiveCodeModePassword()

        val candidates = dnsCandidatesOrdered()
        if (candidates.isEmpty()) {
            errorMessage = buildString {
                append("Sem URL do servidor. Sincronize com o painel (ícone Wi‑Fi).")
                panelSyncMessage?.takeIf { it.isNotBlank() }?.let { append("\n").append(it) }
            }
            return
        }

        if (userInput.isBlank()) {
            errorMessage = if (mode == "code") "Informe o código" else "Informe o utilizador"
            return
        }

        val passForAuth: String
        if (mode == "code") {
            if (panelPass.isBlank()) {
                errorMessage = "Senha padrão não configurada no painel (modo código)."
                return
            }
            passForAuth = panelPass
        } else {
            if (enteredPass.isBlank()) {
                errorMessage = "Informe a senha"
                return
            }
            passForAuth = enteredPass
        }

        isLoading = true
        errorMessage = null

        viewModelScope.launch {
            // A second tap while a login is running waits here for the first to finish, then runs
            // its own candidate loop.
            loginMutex.withLock {
                try {
                    val loginClickAt = SystemClock.elapsedRealtime()
                    var lastEx: Exception? = null
                    for (candidate in candidates) {
                        try {
                            val svc = NetworkClients.xtream(candidate)
                            val response = svc.login(userInput, passForAuth)
                            val auth = response.userInfo?.auth
                            // Any other auth value, null included, ends the attempt with the
                            // invalid-credentials message. No further candidates are tried.
                            if (auth == 1) {
                                preferenceManager.setDnsSelectedIndex(dnsIndexForUrl(candidate))
                                preferenceManager.saveLogin(candidate, userInput, passForAuth, true)
                                preferenceManager.saveXtreamPlayerApiSnapshot(response.userInfo, true)
                                url = candidate

                                // Pausa após autenticação antes de carregar as categorias.
                                delay(POST_AUTH_PAUSE_MS)
                                bootstrapLiveCategoriesOnly(candidate, userInput, passForAuth, svc)

                                // Example: login takes 400 ms, the pause is 1850 ms, and the
                                // bootstrap takes 1200 ms plus a 600 ms request. That makes
                                // elapsed 4050 ms, so remainingLoader is 1450 ms. If the bootstrap
                                // returns early on a blank key, the wait covers the difference
                                // instead.
                                val elapsed = SystemClock.elapsedRealtime() - loginClickAt
                                val remainingLoader = MIN_LOGIN_LOADER_MS - elapsed
                                if (remainingLoader > 0L) delay(remainingLoader)

                                onSuccess()
                                return@launch
                            }
                            errorMessage = "Usuário ou senha inválidos"
                            return@launch
                        } catch (e: Exception) {
                            lastEx = e
                            // Candidates are distinct because they come from a set, so the
                            // equality check marks only the final URL. The final failure reports
                            // its own error instead of the generic text.
                            if (!shouldTryNextDnsAfterFailure(e) || candidate == candidates.last()) {
                                errorMessage = formatLoginFailure(e)
                                return@launch
                            }
                            // Tenta o próximo DNS
                        }
                    }
                    // The generic message is used only when no exception was recorded.
                    errorMessage = lastEx?.let { formatLoginFailure(it) } ?: "Não foi possível ligar a nenhum servidor do painel."
                } finally {
                    // Runs on every return@launch, success included, so isLoading is cleared after
                    // onSuccess has already run.
                    isLoading = false
                }
            }
        }
    }
}
