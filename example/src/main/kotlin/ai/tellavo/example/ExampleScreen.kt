/*
 * Builds the one screen that the example app and its tests drive: a vertical LinearLayout holding
 * a label, an edit field, a counting button, a three-row list of labelled "Open" buttons, and a
 * ComposeView with its own click counter. The label, edit field and list take ids from android.R,
 * so commands can find them by resource id. The Compose counter carries the test tag "counter".
 */
package ai.tellavo.example

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag

/** The example app's screen: a text, an edit text, a button, a small list, and a ComposeView. */
fun exampleScreen(activity: ComponentActivity): View = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    val label = TextView(activity).apply {
        id = android.R.id.text1
        text = "Hello from Views"
    }
    addView(label)
    addView(EditText(activity).apply { id = android.R.id.edit })
    // The click listener captures this local, so the count lasts as long as the view does: the
    // first press shows "Pressed 1" and the second shows "Pressed 2".
    var presses = 0
    addView(Button(activity).apply {
        text = "Press me"
        setOnClickListener { label.text = "Pressed ${++presses}" }
    })
    addView(LinearLayout(activity).apply {
        id = android.R.id.list
        orientation = LinearLayout.VERTICAL
        for (item in 1..3) {
            addView(LinearLayout(activity).apply {
                addView(TextView(activity).apply { text = "Item $item" })
                addView(Button(activity).apply {
                    text = "Open"
                    // `it` is the clicked button itself, so only that row changes; the second
                    // row's button becomes "Opened 2" and the other rows keep "Open".
                    setOnClickListener { (it as Button).text = "Opened $item" }
                })
            })
        }
    })
    addView(ComposeView(activity).apply {
        setContent {
            Column {
                BasicText("Hello from Compose")
                // remember keeps the count across recompositions, and the clickable modifier sits
                // on the text itself, so that one node carries both the tag and the click.
                var clicks by remember { mutableIntStateOf(0) }
                BasicText("Clicked $clicks", Modifier.testTag("counter").clickable { clicks++ })
            }
        }
    })
}
