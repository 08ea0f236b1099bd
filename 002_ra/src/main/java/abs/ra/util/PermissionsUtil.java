package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.fragment.PermissionDialog;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

public enum PermissionsUtil {
    // this enum contains all permissions the app requests at runtime
    REQUEST_STORAGE(0, Manifest.permission.WRITE_EXTERNAL_STORAGE,RouteAssistantApp.getContext().getResources().getString(R.string.txtStorage)),
    REQUEST_LOCATION(1, Manifest.permission.ACCESS_FINE_LOCATION,RouteAssistantApp.getContext().getResources().getString(R.string.txtLocation)),
    REQUEST_CAMERA(2, Manifest.permission.CAMERA,RouteAssistantApp.getContext().getResources().getString(R.string.txtCamera)),
    REQUEST_PHONE(3, Manifest.permission.CALL_PHONE,RouteAssistantApp.getContext().getResources().getString(R.string.txtPhone));


  private final int permissionID;
   private final String permissionName;
   private final String androidPermission;

   // Constructor
    PermissionsUtil(int permissionID, String androidPermission, String permissionName) {
        this.permissionID = permissionID;
        this.permissionName = permissionName;
        this.androidPermission = androidPermission;
    }


    public int getPermissionID() {
        return permissionID;
    }

    public String getPermissionName() {
        return permissionName;
    }

    // this interface must be implemented by the activity or fragment passed to the methods below;
    // it is called back when the permission is granted
    public interface PermissionListener {
        void onPermissionGranted(PermissionsUtil permissionsUtil);
    }


    // this method to check the permission granted or not
    // inner call onPermissionGranted which try to do its action
    // this method will be helpful if you call it from Activity or fragment

    public static void checkPermissionAndDoAction(Activity activity, PermissionsUtil permissionsUtil) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, permissionsUtil.androidPermission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permissionsUtil.androidPermission}, permissionsUtil.permissionID);
                return;
            }
        }
        PermissionListener permissionListener = (PermissionListener) activity;
        permissionListener.onPermissionGranted(permissionsUtil);
    }



    // this method to check the permission granted or not
    // inner call onPermissionGranted which try to do its action
    // this method will be helpful if you call it from DialogFragment

    public static void checkPermissionAndDoAction( DialogFragment dialogFragment, PermissionsUtil permissionsUtil) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(dialogFragment.getActivity()), permissionsUtil.androidPermission) != PackageManager.PERMISSION_GRANTED) {
                dialogFragment.requestPermissions(new String[]{permissionsUtil.androidPermission}, permissionsUtil.permissionID);
                return;
            }
        }
        PermissionListener permissionListener = (PermissionListener) dialogFragment;
        permissionListener.onPermissionGranted(permissionsUtil);
    }

    // this method to check the permission granted or not
    // inner call onPermissionGranted which try to do its action
    // this method will be helpful if you call it from DialogFragment from (androidx.fragment.app.DialogFragment)
    public static void checkPermissionAndDoAction(androidx.fragment.app.DialogFragment dialogFragment, PermissionsUtil permissionsUtil) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(dialogFragment.getActivity()), permissionsUtil.androidPermission) != PackageManager.PERMISSION_GRANTED) {
                dialogFragment.requestPermissions(new String[]{permissionsUtil.androidPermission}, permissionsUtil.permissionID);
                return;
            }
        }
        PermissionListener permissionListener = (PermissionListener) dialogFragment;
        permissionListener.onPermissionGranted(permissionsUtil);
    }


    // this shows the permission alert using PermissionDialog
    private static void showPermissionDialog(String permissionName, Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        PermissionDialog permissionDialog = new PermissionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_PERMISSION_NAME", permissionName);
        permissionDialog.setArguments(bundle);
        permissionDialog.show(fragmentManager,"");
    }

    // this method will help you to do your action after if premission Granted
    // this method is helpful when you call it from (android.app.Activity
    // it will try to callback to onPermissionGranted and do your action

    public static void actionOnPermissionGranted(int requestCode, int[] grantResults, Activity activity, PermissionsUtil permissionsUtil) {
        if (requestCode == permissionsUtil.permissionID) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PermissionListener permissionListener = (PermissionListener) activity;
                permissionListener.onPermissionGranted(permissionsUtil);

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionsUtil.androidPermission)) {
                showPermissionDialog(permissionsUtil.getPermissionName(),activity);
            }
        }
    }

    // this method will help you to do your action after if premission Granted
    // this method is helpful when you call it from (android.app.DialogFragment)
    // it will try to callback to onPermissionGranted and do your action
    public static void actionOnPermissionGranted(int requestCode, int[] grantResults, DialogFragment dialogFragment, PermissionsUtil permissionsUtil) {
        if (requestCode == permissionsUtil.permissionID) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PermissionListener permissionListener = (PermissionListener) dialogFragment;
                permissionListener.onPermissionGranted(permissionsUtil);

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(dialogFragment.getActivity(), permissionsUtil.androidPermission)) {
                showPermissionDialog(permissionsUtil.getPermissionName(),dialogFragment.getActivity());
            }
        }
    }

    // this method will help you to do your action after if premission Granted
    // this method is helpful when you call it from (androidx.fragment.app.DialogFragment)
    // it will try to callback to onPermissionGranted and do your action

    public static void actionOnPermissionGranted(int requestCode, int[] grantResults, androidx.fragment.app.DialogFragment dialogFragment, PermissionsUtil permissionsUtil) {
        if (requestCode == permissionsUtil.permissionID) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PermissionListener permissionListener = (PermissionListener) dialogFragment;
                permissionListener.onPermissionGranted(permissionsUtil);

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(dialogFragment.getActivity(), permissionsUtil.androidPermission)) {
                showPermissionDialog(permissionsUtil.getPermissionName(),dialogFragment.getActivity());
            }
        }
    }

}
