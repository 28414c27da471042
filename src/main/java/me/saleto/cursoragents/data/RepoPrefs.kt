package me.saleto.cursoragents.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the last repositories the user submitted.
 */
class RepoPrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stored as one newline-joined string; blank and duplicate entries are dropped, so a missing
     * key gives an empty list.
     */
    fun recentRepos(): List<String> =
        prefs.getString(KEY_RECENT, "")
            .orEmpty()
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    /** Records one repo, keeping the most recent first and capping the list at [MAX]. */
    fun remember(url: String) {
        val clean = url.trim()
        if (clean.isEmpty()) return
        // distinct keeps the first copy, so a resubmitted repo moves to the front.
        val updated = (listOf(clean) + recentRepos()).distinct().take(MAX)
        prefs.edit().putString(KEY_RECENT, updated.joinToString("\n")).apply()
    }

    companion object {
        private const val PREFS = "cursor_repo_prefs"
        private const val KEY_RECENT = "recent_repos"
        private const val MAX = 6
    }
}
