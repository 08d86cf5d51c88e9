package br.com.dorrodor.king.downloader.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.dorrodor.king.downloader.services.AppIstallService;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

/**
 * Registered by AppIstallService while it waits: when a package whose ad was clicked gets
 * installed, the install is logged and the service stops.
 */
public class BcAppInstaall extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a data URI are ignored.
        if (intent.getData() == null) {
            return;
        }
        // From "package:com.example.app" this gives "com.example.app".
        String pkg = intent.getData().getSchemeSpecificPart();
        DAO dao = new DAO(context);
        // -1 means no ad click was recorded for this package.
        long clicked = dao.getDataAdClicked(pkg);
        dao.close();
        if (clicked != -1) {
            AlertUtil.log("ACTION_PACKAGE_ADDED", "installed from ad: " + pkg);
            context.stopService(new Intent(context, AppIstallService.class));
        }
    }
}
