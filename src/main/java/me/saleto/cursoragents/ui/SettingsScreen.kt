/*
 * Lets the user replace or remove the API key held in ApiKeyStore. The text field starts empty on
 * every entry and is never filled from the store, so a saved key is never shown. Save writes the
 * field through saveApiKey, which trims it, and then calls onBack; Log out removes the key and
 * then calls onLogout. The store is written before the callback in both cases, so whatever screen
 * follows already sees the new key or its absence.
 */
package me.saleto.cursoragents.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import me.saleto.cursoragents.data.ApiKeyStore

/**
 * Stores the API key (then leaves through onBack) or clears it (then leaves through onLogout).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    store: ApiKeyStore,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // Only the typed value; nothing reaches the store until Save is pressed.
    var apiKey by remember { mutableStateOf("") }

    Scaffold(
        modifier = Modifier.fillMaxSize().imePadding(),
        topBar = { TopAppBar(title = { Text("Settings") }) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The password transformation masks only what is drawn, while apiKey keeps the plain
            // text that Save stores.
            OutlinedTextField(
                value = apiKey,
                onValueChange = { apiKey = it },
                label = { Text("API key") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Enabled only for non-blank input, and the store trims it, so "  test-key " is saved
            // as "test-key".
            Button(
                onClick = {
                    store.saveApiKey(apiKey)
                    onBack()
                },
                enabled = apiKey.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
            // Always enabled, even with no key stored; afterwards getApiKey returns null, as
            // AppTest checks.
            OutlinedButton(
                onClick = {
                    store.clearApiKey()
                    onLogout()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Log out") }
        }
    }
}
