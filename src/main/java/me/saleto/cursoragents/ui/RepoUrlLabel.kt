package me.saleto.cursoragents.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RepoUrlLabel(url: String) =
    Text(
        "${url.removePrefix("https://").take(36)}${
            if (url.removePrefix("https://").length > 36) "…" else ""
        }",
    )
