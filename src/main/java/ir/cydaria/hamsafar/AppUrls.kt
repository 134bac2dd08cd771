package ir.cydaria.hamsafar

import java.net.URI

object AppUrls {
    fun isTrusted(url: String?): Boolean = try {
        val uri = URI(url ?: return false)
        uri.scheme.equals("https", true) && uri.host.equals("app.example", true)
    } catch (_: Exception) {
        false
    }

    /**
     * A trusted URL is kept and a path on the site is made absolute; anything else gives the login
     * page.
     */
    fun destination(url: String): String = when {
        isTrusted(url) -> url
        url.startsWith("/") && isTrusted("https://app.example$url") -> "https://app.example$url"
        else -> "https://app.example/Account/Login"
    }
}
