package ui.share

import android.app.Activity
import android.content.Intent
import android.support.v4.content.FileProvider
import com.vtech.vtechconnect.R
import java.io.File
import java.util.Locale

fun createShareChooserIntent(file: File, activity: Activity): Intent {

    val targetedShareIntents: MutableList<Intent> = ArrayList()
    val sharePackageNames = arrayOf("sd", "facebook", "dropbox", "bluetooth", "android.gm", "mail","docs")

    // A content URI of the app's FileProvider: a file URI may not be handed to other apps.
    val fileUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)

    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = "video/flv"
    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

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
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setPackage(resolveInfo.activityInfo?.packageName)

                targetedShareIntents.add(intent)

                // Stop at the first match so a package matching several names, such as
                // "android.gm" and "mail", is added only once.
                break
            }
        }
    }

    // The first matched target becomes the chooser's base intent and the rest become initial
    // intents, so each appears once. If nothing matched, the chooser offers every share target.
    val chooserIntent = Intent.createChooser(targetedShareIntents.removeFirstOrNull() ?: shareIntent, activity.resources.getText(R.string.share_to))
    chooserIntent.putExtra(
        Intent.EXTRA_INITIAL_INTENTS,
        targetedShareIntents.toTypedArray()
    )
    return chooserIntent
}
