/*
 * Restarts the VPN after the device boots, but only when auto-connect or kill-switch is saved as
 * on, an active config file exists and VPN permission is already granted. If all three hold, it
 * starts LanvaFenService in the foreground with the START action and the saved profile title. Any
 * failed condition ends in a log line or a silent return.
 */
package su.lanvafen.lanvafen_mobile.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import checks.NullChecks;

import java.io.File;

import objects.ObjectEquality;

import vpn.config.VpnConfigManager;

// поднимает VPN после ребута, если включен автоконнект или килл-свитч
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        SharedPreferences prefs;
        NullChecks.parameterNotNull("context", context);
        // Any other broadcast is ignored.
        if (intent != null && ObjectEquality.equal(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            prefs = context.getSharedPreferences("ducks_vpn", 0);
            boolean autoConnect = prefs.getBoolean("auto_connect", false);
            boolean killSwitch = prefs.getBoolean("kill_switch", false);
            if (!(autoConnect || killSwitch)) {
                return;
            }
            File file = VpnConfigManager.getActiveConfigFile(context);
            if (!file.exists()) {
                Log.i("LanvaFenBoot", "boot: нет конфига, пропускаем");
                return;
            }
            // prepare returns null only when consent was already given; otherwise it returns a
            // consent intent that needs an activity, which a receiver cannot show, so startup is
            // skipped and only logged.
            if (VpnService.prepare(context) == null) {
                String title = prefs.getString("active_title", "");
                if (title == null) {
                    title = "";
                }
                Log.i("LanvaFenBoot", "boot: поднимаем VPN");
                Intent serviceIntent = new Intent(context, LanvaFenService.class).setAction("su.lanvafen.vpn.START").putExtra("title", title);
                NullChecks.expressionNotNull("putExtra(...)", serviceIntent);
                context.startForegroundService(serviceIntent);
                return;
            }
            Log.i("LanvaFenBoot", "boot: нет разрешения VPN");
        }
    }
}
