/*
 * Routes error reports to Log.e and to an ICrashlytics backend through the three with overloads.
 * The backend is a CrashlyticsStub until init replaces it. crash turns a message into a visible
 * failure. In unit tests, or after overrideForTest, it throws. Otherwise it schedules foreground
 * work that posts a high-priority notification, writes a large ASCII banner through
 * makeItEasyToFindInLogcat, and shows two long toasts. Both fields are plain vars on a singleton,
 * so init and overrideForTest affect every later call from any caller.
 */
package com.lanvino.common.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.lanvino.common.R
import com.lanvino.common.crashlytics.CrashlyticsStub
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.BriaGraph

object CrashInDebug {
    /**
     * Every with overload reports to this backend. Calls made before init go to the stub, not to
     * the backend passed in later.
     */
    private var crashlytics: ICrashlytics = CrashlyticsStub()
    /**
     * Nothing here clears it once overrideForTest sets it, so crash keeps throwing for the rest of
     * the process.
     */
    private var tests = false

    /**
     * Replaces the backend for all later calls. A second call simply swaps in the newer instance,
     * and reports made earlier are not sent again.
     */
    fun init(crashlytics: ICrashlytics) {
        this.crashlytics = crashlytics
    }

    /**
     * Forces the throwing branch of crash even when UnitTestConfig does not report a unit-test
     * run.
     */
    fun overrideForTest() {
        tests = true
    }

    /**
     * Message-only report: the message always reaches the backend as a non-fatal issue. The
     * backend is handed tag.orEmpty(), so a null tag arrives as an empty string.
     */
    @JvmStatic
    fun with(tag: String?, withMessage: String) {
        Log.e(tag, withMessage)
        crashlytics.logNonFatalIssue(tag.orEmpty(), withMessage)
    }

    /**
     * Throwable-only report: Log.e gets the throwable's own message, which may itself be null.
     * With a null throwable only Log.e runs, and nothing reaches the backend.
     */
    @JvmStatic
    fun with(tag: String?, throwable: Throwable?) {
        Log.e(tag, throwable?.message, throwable)
        throwable?.let { crashlytics.logNonFatalException(it) }
    }

    /**
     * Message plus throwable. When the throwable is non-null, the tag and message are recorded as
     * context first and the exception is reported second. When it is null, the message goes only
     * to Log.e, unlike the message-only overload, which always reports.
     */
    @JvmStatic
    fun with(tag: String?, message: String?, throwable: Throwable?) {
        Log.e(tag, message, throwable)
        throwable?.let {
            // Context goes in before the exception, so the backend already holds it when
            // logNonFatalException runs. Null tag or message become empty strings.
            crashlytics.logContextInfo(tag.orEmpty(), message.orEmpty())
            crashlytics.logNonFatalException(it)
        }
    }

    /**
     * Raises a debug crash for message. In a test run it throws on the calling thread. Otherwise
     * nothing is thrown and the app keeps running, and four Runnables are handed to
     * ThreadExecutors.scheduleForegroundWork: the notification, the banner, the ToastController
     * toast and the platform toast.
     */
    private fun crash(message: String) {
        // UnitTestConfig is consulted on every call, so throwing happens either after
        // overrideForTest or whenever UnitTestConfig says a unit test is running. The
        // RuntimeException carries message unchanged, so a test can assert on it.
        if (tests || UnitTestConfig.isInUnitTests()) {
            throw RuntimeException(message)
        } else {
            // All notification work happens inside this Runnable. BriaGraph.application supplies
            // the Context both for the system service lookup and for the builder.
            ThreadExecutors.scheduleForegroundWork(Runnable {
                val notMan = BriaGraph.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // NotificationChannel exists only from API 26, so older devices skip channel
                // setup. On those devices NotificationCompat ignores the channel id and uses the
                // builder's priority and vibration set below.
                if (Build.VERSION.SDK_INT >= 26) {
                    // The channel is created only when missing. Android fixes a channel's
                    // importance and vibration once it is created, so edits to the settings below
                    // only reach installs where the "crash" channel does not exist yet.
                    if (null == notMan.getNotificationChannel("crash")) {
                        // The same string serves as channel id and user-visible channel name.
                        // IMPORTANCE_HIGH lets the notification make sound and appear as a
                        // heads-up where the device supports it.
                        val notificationChannel = NotificationChannel("crash", "crash", NotificationManager.IMPORTANCE_HIGH)
                        notificationChannel.enableVibration(true)
                        // Android reads this as alternating off and on durations in milliseconds,
                        // starting with a wait. That gives a 100 ms pause, a 200 ms buzz, a 300 ms
                        // pause, a 400 ms buzz, and so on through all nine entries.
                        notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                        notMan.createNotificationChannel(notificationChannel)
                    }
                }

                // With the fixed id 999, a later crash replaces the earlier notification instead
                // of adding a second one, so only the newest message stays. The message is
                // repeated in the title, the text and the subtext.
                notMan.notify(999, NotificationCompat.Builder(BriaGraph.application, "crash")
                    .setSmallIcon(R.drawable.circle_branded)
                    .setContentText("Bria has crashed in debug: $message")
                    .setContentTitle("Bria has crashed in debug: $message")
                    .setSubText("Bria has crashed in debug: $message")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVibrate(longArrayOf(100, 200))
                    .setColor(Color.RED)
                    .setColorized(true)
                    .build()
                )}
            )

            // The remaining steps pass rising second arguments to scheduleForegroundWork (1000
            // here, then 3000 and 5000), while the notification step passes none. Keep that
            // ordering in mind when adding or moving steps.
            ThreadExecutors.scheduleForegroundWork(Runnable {
                    makeItEasyToFindInLogcat()
                }, 1000
            )

            ThreadExecutors.scheduleForegroundWork(Runnable {
                    // Shows the bare message through ToastController. The platform Toast below
                    // repeats it with the crash prefix.
                    ToastController(BriaGraph.application).makeToast(message, true)
                },
                3000
            )
            ThreadExecutors.scheduleForegroundWork(Runnable {
                    // This second toast needs only a Context, so the application context is
                    // enough. LENGTH_LONG keeps it up for the platform's long duration.
                    Toast.makeText(BriaGraph.application, "Bria has crashed in debug: $message", Toast.LENGTH_LONG).show()
                },
                5000
            )
        }
    }

    /**
     * Sends one large ASCII-art banner to Log.e under the fixed tag CrashInDebug, so the crash
     * stands out among other entries. The art only affects layout, so editing it changes no
     * behaviour.
     */
    private fun makeItEasyToFindInLogcat() {
        // Backslashes and quotes in the art are Kotlin escapes, so each \\ prints as a single
        // backslash. Keep the escapes when editing, or the string either fails to compile or its
        // shapes shift.
        Log.e("CrashInDebug", "\n\n" +
                "  .oooooo.                               oooo        .o. \n" +
                " d8P'  `Y8b                              `888        888 \n" +
                "888          oooo d8b  .oooo.    .oooo.o  888 .oo.   888 \n" +
                "888          `888\"\"8P `P  )88b  d88(  \"8  888P\"Y88b  Y8P \n" +
                "888           888      .oP\"888  `\"Y88b.   888   888  `8' \n" +
                "`88b    ooo   888     d8(  888  o.  )88b  888   888  .o. \n" +
                " `Y8bood8P'  d888b    `Y888\"\"8o 8\"\"888P' o888o o888o Y8P \n" +
                "                                                         \n" +
                "                                                         \n" +
                "                                                         \n" +
                " \n" +
                "\n" +
                "       _  _  _                                                                           _                         _          \n" +
                "    _ (_)(_)(_) _                                                                       (_)                       (_)         \n" +
                "   (_)         (_)       _       _  _           _  _  _              _  _  _  _         (_) _  _  _               (_)         \n" +
                "   (_)                  (_)_  _ (_)(_)         (_)(_)(_) _         _(_)(_)(_)(_)        (_)(_)(_)(_)_             (_)         \n" +
                "   (_)                    (_)(_)                _  _  _ (_)       (_)_  _  _  _         (_)        (_)            (_)         \n" +
                "   (_)          _         (_)                 _(_)(_)(_)(_)         (_)(_)(_)(_)_       (_)        (_)                        \n" +
                "   (_) _  _  _ (_)        (_)                (_)_  _  _ (_)_         _  _  _  _(_)      (_)        (_)             _          \n" +
                "      (_)(_)(_)           (_)                  (_)(_)(_)  (_)       (_)(_)(_)(_)        (_)        (_)            (_)         \n" +
                "                                                                                                                              \n" +
                "                                                                                                                              \n" +
                " \n" +
                "\n" +
                "____ ____ ____ ____ _  _   /\n" +
                "|    |__/ |__| [__  |__|  / \n" +
                "|___ |  \\ |  | ___] |  | .  \n" +
                "                            \n" +
                " \n" +
                "\n" +
                " .d8888b.                            888      888 \n" +
                "d88P  Y88b                           888      888 \n" +
                "888    888                           888      888 \n" +
                "888        888d888  8888b.  .d8888b  88888b.  888 \n" +
                "888        888P\"       \"88b 88K      888 \"88b 888 \n" +
                "888    888 888     .d888888 \"Y8888b. 888  888 Y8P \n" +
                "Y88b  d88P 888     888  888      X88 888  888  \"  \n" +
                " \"Y8888P\"  888     \"Y888888  88888P' 888  888 888 \n" +
                "                                                  \n" +
                "                                                  \n" +
                "                                                  \n" +
                " \n" +
                "\n" +
                "      ::::::::       :::::::::           :::        ::::::::       :::    :::       ::: \n" +
                "    :+:    :+:      :+:    :+:        :+: :+:     :+:    :+:      :+:    :+:       :+:  \n" +
                "   +:+             +:+    +:+       +:+   +:+    +:+             +:+    +:+       +:+   \n" +
                "  +#+             +#++:++#:       +#++:++#++:   +#++:++#++      +#++:++#++       +#+    \n" +
                " +#+             +#+    +#+      +#+     +#+          +#+      +#+    +#+       +#+     \n" +
                "#+#    #+#      #+#    #+#      #+#     #+#   #+#    #+#      #+#    #+#                \n" +
                "########       ###    ###      ###     ###    ########       ###    ###       ###       \n" +
                " \n" +
                "\n" +
                "                                                                                                     \n" +
                "                                                                                                     \n" +
                "        CCCCCCCCCCCCC                                                       hhhhhhh              !!! \n" +
                "     CCC::::::::::::C                                                       h:::::h             !!:!!\n" +
                "   CC:::::::::::::::C                                                       h:::::h             !:::!\n" +
                "  C:::::CCCCCCCC::::C                                                       h:::::h             !:::!\n" +
                " C:::::C       CCCCCCrrrrr   rrrrrrrrr     aaaaaaaaaaaaa       ssssssssss    h::::h hhhhh       !:::!\n" +
                "C:::::C              r::::rrr:::::::::r    a::::::::::::a    ss::::::::::s   h::::hh:::::hhh    !:::!\n" +
                "C:::::C              r:::::::::::::::::r   aaaaaaaaa:::::a ss:::::::::::::s  h::::::::::::::hh  !:::!\n" +
                "C:::::C              rr::::::rrrrr::::::r           a::::a s::::::ssss:::::s h:::::::hhh::::::h !:::!\n" +
                "C:::::C               r:::::r     r:::::r    aaaaaaa:::::a  s:::::s  ssssss  h::::::h   h::::::h!:::!\n" +
                "C:::::C               r:::::r     rrrrrrr  aa::::::::::::a    s::::::s       h:::::h     h:::::h!:::!\n" +
                "C:::::C               r:::::r             a::::aaaa::::::a       s::::::s    h:::::h     h:::::h!!:!!\n" +
                " C:::::C       CCCCCC r:::::r            a::::a    a:::::a ssssss   s:::::s  h:::::h     h:::::h !!! \n" +
                "  C:::::CCCCCCCC::::C r:::::r            a::::a    a:::::a s:::::ssss::::::s h:::::h     h:::::h     \n" +
                "   CC:::::::::::::::C r:::::r            a:::::aaaa::::::a s::::::::::::::s  h:::::h     h:::::h !!! \n" +
                "     CCC::::::::::::C r:::::r             a::::::::::aa:::a s:::::::::::ss   h:::::h     h:::::h!!:!!\n" +
                "        CCCCCCCCCCCCC rrrrrrr              aaaaaaaaaa  aaaa  sssssssssss     hhhhhhh     hhhhhhh !!! \n" +
                "                                                                                                     \n" +
                "                                                                                                     \n" +
                "                                                                                                     \n" +
                "                                                                                                     \n" +
                "                                                                                                     \n" +
                "                                                                                                     \n" +
                "                                                                                                     \n" +
                " \n" +
                "\n" +
                " .----------------.  .----------------.  .----------------.  .----------------.  .----------------.  .----------------. \n" +
                "| .--------------. || .--------------. || .--------------. || .--------------. || .--------------. || .--------------. |\n" +
                "| |     ______   | || |  _______     | || |      __      | || |    _______   | || |  ____  ____  | || |              | |\n" +
                "| |   .' ___  |  | || | |_   __ \\    | || |     /  \\     | || |   /  ___  |  | || | |_   ||   _| | || |      _       | |\n" +
                "| |  / .'   \\_|  | || |   | |__) |   | || |    / /\\ \\    | || |  |  (__ \\_|  | || |   | |__| |   | || |     | |      | |\n" +
                "| |  | |         | || |   |  __ /    | || |   / ____ \\   | || |   '.___`-.   | || |   |  __  |   | || |     | |      | |\n" +
                "| |  \\ `.___.'\\  | || |  _| |  \\ \\_  | || | _/ /    \\ \\_ | || |  |`\\____) |  | || |  _| |  | |_  | || |     | |      | |\n" +
                "| |   `._____.'  | || | |____| |___| | || ||____|  |____|| || |  |_______.'  | || | |____||____| | || |     |_|      | |\n" +
                "| |              | || |              | || |              | || |              | || |              | || |     (_)      | |\n" +
                "| '--------------' || '--------------' || '--------------' || '--------------' || '--------------' || '--------------' |\n" +
                " '----------------'  '----------------'  '----------------'  '----------------'  '----------------'  '----------------' \n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "          _____                    _____                    _____                    _____                    _____          \n" +
                "         /\\    \\                  /\\    \\                  /\\    \\                  /\\    \\                  /\\    \\         \n" +
                "        /::\\    \\                /::\\    \\                /::\\    \\                /::\\    \\                /::\\____\\        \n" +
                "       /::::\\    \\              /::::\\    \\              /::::\\    \\              /::::\\    \\              /:::/    /        \n" +
                "      /::::::\\    \\            /::::::\\    \\            /::::::\\    \\            /::::::\\    \\            /:::/    /         \n" +
                "     /:::/\\:::\\    \\          /:::/\\:::\\    \\          /:::/\\:::\\    \\          /:::/\\:::\\    \\          /:::/    /          \n" +
                "    /:::/  \\:::\\    \\        /:::/__\\:::\\    \\        /:::/__\\:::\\    \\        /:::/__\\:::\\    \\        /:::/____/           \n" +
                "   /:::/    \\:::\\    \\      /::::\\   \\:::\\    \\      /::::\\   \\:::\\    \\       \\:::\\   \\:::\\    \\      /::::\\    \\           \n" +
                "  /:::/    / \\:::\\    \\    /::::::\\   \\:::\\    \\    /::::::\\   \\:::\\    \\    ___\\:::\\   \\:::\\    \\    /::::::\\    \\   _____  \n" +
                " /:::/    /   \\:::\\    \\  /:::/\\:::\\   \\:::\\____\\  /:::/\\:::\\   \\:::\\    \\  /\\   \\:::\\   \\:::\\    \\  /:::/\\:::\\    \\ /\\    \\ \n" +
                "/:::/____/     \\:::\\____\\/:::/  \\:::\\   \\:::|    |/:::/  \\:::\\   \\:::\\____\\/::\\   \\:::\\   \\:::\\____\\/:::/  \\:::\\    /::\\____\\\n" +
                "\\:::\\    \\      \\::/    /\\::/   |::::\\  /:::|____|\\::/    \\:::\\  /:::/    /\\:::\\   \\:::\\   \\::/    /\\::/    \\:::\\  /:::/    /\n" +
                " \\:::\\    \\      \\/____/  \\/____|:::::\\/:::/    /  \\/____/ \\:::\\/:::/    /  \\:::\\   \\:::\\   \\/____/  \\/____/ \\:::\\/:::/    / \n" +
                "  \\:::\\    \\                    |:::::::::/    /            \\::::::/    /    \\:::\\   \\:::\\    \\               \\::::::/    /  \n" +
                "   \\:::\\    \\                   |::|\\::::/    /              \\::::/    /      \\:::\\   \\:::\\____\\               \\::::/    /   \n" +
                "    \\:::\\    \\                  |::| \\::/____/               /:::/    /        \\:::\\  /:::/    /               /:::/    /    \n" +
                "     \\:::\\    \\                 |::|  ~|                    /:::/    /          \\:::\\/:::/    /               /:::/    /     \n" +
                "      \\:::\\    \\                |::|   |                   /:::/    /            \\::::::/    /               /:::/    /      \n" +
                "       \\:::\\____\\               \\::|   |                  /:::/    /              \\::::/    /               /:::/    /       \n" +
                "        \\::/    /                \\:|   |                  \\::/    /                \\::/    /                \\::/    /        \n" +
                "         \\/____/                  \\|___|                   \\/____/                  \\/____/                  \\/____/                             \n" +
                "                                                                                                                                                 \n" +
                "             \n" +
                "        "
        )
    }
}
