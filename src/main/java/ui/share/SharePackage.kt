package ui.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.vtech.vtechconnect.R
import java.io.File
import java.util.Locale

fun createShareChooserIntent(file: File, activity: Activity): Intent {

    val targetedShareIntents: MutableList<Intent> = ArrayList()
    val sharePackageNames = arrayOf("sd", "facebook", "dropbox", "bluetooth", "android.gm", "mail","docs")

    val fileUri = Uri.fromFile(file)

    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = "video/flv"
    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)

    val packageManager = activity.packageManager
    val resInfo = packageManager.queryIntentActivities(shareIntent, 0)

    // Keep only share targets whose package name contains one of the accepted names
    for (resolveInfo in resInfo) {

        // Lowercased so matching ignores case.
        val packageName = resolveInfo.activityInfo.packageName.lowercase(Locale.getDefault())
        for (ourAcceptedName in sharePackageNames) {
            if (packageName.contains(ourAcceptedName)) {

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "video/flv"
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                intent.setPackage(resolveInfo.activityInfo?.packageName)

                targetedShareIntents.add(intent)

                // Stop at the first match so a package matching several names, such as
                // "android.gm" and "mail", is added only once.
                break
            }
        }
    }

    // The first matched target becomes the chooser's base intent and the rest become initial
    // intents, so each appears once. If nothing matched, removeAt(0) throws.
    val chooserIntent = Intent.createChooser(targetedShareIntents.removeAt(0), activity.resources.getText(R.string.share_to))
    chooserIntent.putExtra(
        Intent.EXTRA_INITIAL_INTENTS,
        targetedShareIntents.toTypedArray()
    )
    return chooserIntent
}
