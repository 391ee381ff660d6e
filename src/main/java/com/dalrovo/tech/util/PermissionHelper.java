/*
 * Wraps runtime permission requests for an activity or a support fragment. requestPermissions
 * first asks getPermissionsNeedingRationale which of the permissions the system says need an
 * explanation. If any do, it shows showPermissionDialog, which explains camera and storage use and
 * can jump to the app's system settings through openAppSettings. Otherwise it makes the normal
 * system request with the given request code, whose result goes to the caller's
 * onRequestPermissionsResult rather than to this class. hasPermission checks one permission on any
 * API level.
 */
package com.dalrovo.tech.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.fcbe.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * 权限申请Callback
     */
    public interface PermissionCallback {
        /**
         * 用户选择去设置页授权
         */
        public void onGranted();

        /**
         * 拒绝授权
         */
        public void onDenied();
    }

    /**
     * 跳转Android设置页面
     */
    public static void openAppSettings(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * 申请权限，只对6.0以上系统有效
     */
    public static void requestPermissions(FragmentActivity activity, Fragment fragment, String[] permissions, int requestCode) {
        // Below API 23 nothing is requested, because permissions are granted at install time
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length > 0) {
            String[] per = getPermissionsNeedingRationale(activity, fragment, permissions);
            //曾被拒绝过的权限改为弹出说明对话框，引导去设置页开启
            if (per != null && per.length > 0 && permissions.length > 1 && per.length < permissions.length || per != null && permissions.length == per.length) {
                // The dialog path drops requestCode, so no onRequestPermissionsResult arrives for
                // this call.
                requestPermissions(activity != null ? activity : fragment.getActivity(), permissions);
            } else {
                if (activity != null) {
                    activity.requestPermissions(permissions, requestCode);
                } else {
                    // Asking through the fragment sends the result to the fragment's own
                    // onRequestPermissionsResult.
                    fragment.requestPermissions(permissions, requestCode);
                }
            }
        }
    }

    /**
     * 显示权限说明对话框，不带回调
     */
    public static void requestPermissions(FragmentActivity activity, String[] permissions) {
        showPermissionDialog(activity, permissions, null);
    }

    /**
     * 申请权限，只对6.0以上系统有效
     */
    public static void requestPermissions(FragmentActivity activity, String[] permissions, int requestCode) {
        // Activity-only form; fragment is passed as null, so the activity is what the request runs
        // against.
        requestPermissions(activity, null, permissions, requestCode);
    }

    /**
     * 显示权限提示信息对话框
     *
     */
    public static void showPermissionDialog(final FragmentActivity activity, String[] permissions, final PermissionCallback callback) {
        // Any exception while building or showing the dialog, such as a null activity, is caught
        // and printed; the caller then gets neither a dialog nor a callback.
        try {
            //封装需要申请的说明
            StringBuilder permissionText = new StringBuilder(activity.getResources().getString(R.string.permission_settings));
            permissionText.append("\n\n");
            // Each camera or storage permission adds its explanation line. Read and write storage
            // share one text, so asking for both prints it twice.
            for (String per : permissions) {
                if (Manifest.permission.CAMERA.equals(per)) {
                    permissionText.append(activity.getResources().getString(R.string.permission_camera_explanation));
                    permissionText.append("\n");
                }
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(per) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(per)) {
                    permissionText.append(activity.getResources().getString(R.string.permission_external_explanation));
                    permissionText.append("\n");
                }
            }
            AlertDialog.Builder builer = new AlertDialog.Builder(activity);
            builer.setMessage(permissionText.toString());
            builer.setTitle("提示");
            builer.setPositiveButton(activity.getResources().getString(R.string.permission_granted), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // onGranted fires when the user chooses to go to settings, not when the
                    // permission is actually granted there.
                    PermissionHelper.openAppSettings(activity);
                    if (callback != null) {
                        callback.onGranted();
                    }
                }
            });
            builer.setNegativeButton(activity.getResources().getString(R.string.permission_deny), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onDenied();
                    }
                }
            });
            AlertDialog dialog = builer.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否有对应的权限
     */
    public static boolean hasPermission(FragmentActivity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            // Context.checkSelfPermission exists only from API 23, so older systems go through the
            // support library.
            if (ContextCompat.checkSelfPermission(activity,permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 筛选出曾经拒绝过、需要向用户说明的权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static String[] getPermissionsNeedingRationale(FragmentActivity activity, Fragment fragment, String[] permissions) {
        // With neither host the result is null, the same value as "nothing needs a rationale".
        if (activity == null && fragment == null) {
            return null;
        }
        List<String> permissionList = new ArrayList<>();
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                // When both an activity and a fragment are given, only the activity is asked.
                if (activity != null) {
                    if (activity.shouldShowRequestPermissionRationale(permission)) {
                        permissionList.add(permission);
                    }
                } else {
                    if (fragment.shouldShowRequestPermissionRationale(permission)) {
                        permissionList.add(permission);
                    }
                }
            }
        }
        // Returns null instead of an empty array when nothing is flagged, and callers test for
        // null. The array keeps the input order.
        if (permissionList.size() > 0) {
            String[] pers = new String[permissionList.size()];
            for (int i = 0, size = permissionList.size(); i < size; i++) {
                pers[i] = permissionList.get(i);
            }
            return pers;
        }
        return null;
    }
}
