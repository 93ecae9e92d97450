/*
 * Shows the signed-in user's profile and lets them edit gender, email, password and avatar. Each
 * edit goes through ApiService while a loading dialog is shown, and the result is reported as a
 * toast. Profile data comes first from the cached user in AppContext and then from fetchUserInfo;
 * the shared user field feeds updateUserViews. An avatar change runs as a chain of activity
 * results: the chooser starts the gallery (request 2) or the camera (REQUEST_CAMERA), that result
 * sets pickedUri and starts the system crop activity, and the REQUEST_CROP result uploads the file
 * that createCropOutput named. Permission results are routed through EasyPermissions back into
 * onPermissionsGranted, which resumes the step that asked for them.
 */
package com.alnora.training.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.norvivel.core.AppConfig;
import com.norvivel.core.bean.User;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CryptoUtils;
import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.utils.FileUtils;
import com.norvivel.core.utils.ImageUtils;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.RespAvater;
import com.alnora.training.bean.RespLogon;
import com.alnora.training.bean.Result;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.base.BaseActivity;
import com.alnora.training.ui.widget.AvatarView;
import com.alnora.training.ui.widget.EmptyLayout;
import com.alnora.training.ui.widget.materialEdittext.MaterialEditText;
import com.alnora.training.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks, so permission results that arrive through
 * onRequestPermissionsResult come back as onPermissionsGranted or onPermissionsDenied.
 */
public class MyInfoFragment2 extends BaseActivity implements
		EasyPermissions.PermissionCallbacks {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The gallery uses the
     * literal 2 instead, so the codes 0, 1 and 2 must stay distinct.
     */
    public static final int REQUEST_CROP = 0;
    public static final int REQUEST_CAMERA = 1;
    /**
     * Request code for the storage permission asked before cropping. When this code comes back,
     * onPermissionsGranted calls cropImage again with pickedUri.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 200;
	/**
	 * Filled by the generated ViewBinder and nulled by its unbind, so view updates only work while
	 * the views are bound.
	 */
	@Bind(R.id.iv_avatar)
	AvatarView mUserFace;
	@Bind(R.id.tv_school)
	TextView mSchool;
	@Bind(R.id.tv_user_code)
	TextView mUserCode;
	@Bind(R.id.tv_real_name)
	TextView mRealName;
	@Bind(R.id.tv_gender)
	TextView mGender;
	@Bind(R.id.tv_mobile)
	TextView mMobile;
	@Bind(R.id.tv_email)
	TextView mEmail;
	@Bind(R.id.tv_grade)
	TextView mGrade;
	@Bind(R.id.error_layout)
    EmptyLayout mErrorLayout;

	/**
	 * Directory for cropped avatars, resolved once when the class loads. createCropOutput appends
	 * the file name directly to this string.
	 */
	private static final String avatarDir = AppConfig.getTrainingPath("portrait");

    /**
     * Profile shown on screen, replaced by each successful fetch or edit. updateUserViews and the
     * edit dialogs read it without a null check.
     */
    private User user;
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_my_info;
	}

	@Override
	protected int getDefaultTitleRes() {
		return R.string.actionbar_title_my_information;
	}

    @Override
    public void onPrepare() {
        // Tapping the error layout retries the profile fetch.
        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserInfo();
            }
        });
    }

	@Override
	public void onRelease() {
        // Shows the cached user at once, then asks the server for fresh data, which replaces it on
        // success.
        user = AppContext.getInstance().getCurrentUser();
        updateUserViews();
        loadUserInfo();
	}

	public void loadUserInfo() {
        // On success, replaces the user, stores the avatar under user.avatar, broadcasts the
        // refresh action so other screens reload the avatar, and then redraws. A failure reported
        // by the server shows the server's message, and network errors are ignored.
        ApiService.fetchUserInfo(new JsonResponseHandler<RespLogon>() {
            @Override
            public void onSuccessObject(int code, RespLogon logon) {
                if (logon.OK()) {
                    user = logon.getRs().getUser();
                    AppContext.getInstance().setProperty(
                            "user.avatar", user.getAvatar());
                    sendBroadcast(new Intent("com.alnora.training.notify.view.refresh.avater"));
                    updateUserViews();
                } else {
                    AppContext.showToast(logon.getMsg());
                }
            }

            @Override
            public void onError(String error) {
            }
        });
	}

	public void updateUserViews() {
		// Requires user to be non-null; every field on screen is overwritten from the current
		// user.
		mUserFace.setAvatarUrl(user.getAvatar());
		mSchool.setText("学校：" + user.getSchoolName());
		// The ID label depends on the role: teachers get the staff-number label and everyone else
		// gets the student-number label, each followed by the same user code.
		mUserCode.setText(AppContext.getInstance().isTeacher() ? "工号："
				+ user.getUserCode() : "学号：" + user.getUserCode());
		mRealName.setText(user.getRealName());
		mGender.setText(user.getGenderString());
		mMobile.setText(user.getMobile());
		mEmail.setText(user.getEmail());
		mGrade.setText(user.getGrade());
	}

	@OnClick({R.id.iv_avatar, R.id.tv_upt_pwd_btn, R.id.rl_gender, R.id.rl_email })
	@Override
	public void onClick(View v) {
		// A single handler for the four views wired in the ViewBinder. Each ID opens its own flow,
		// and any other ID does nothing.
		switch (v.getId()) {
		case R.id.iv_avatar:
			onAvatarClick();
			break;
		case R.id.tv_upt_pwd_btn:
			showChangePasswordDialog();
			break;
		case R.id.rl_gender:
			showGenderDialog();
			break;
		case R.id.rl_email:
			showEmailDialog();
			break;
		}
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

    private void showChangePasswordDialog() {
        // All three password fields come from one dialog layout. Only the new-password field gets
        // a minimum-length hint of 6, but the checks below also require 6 characters in the
        // confirmation.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit2_option, null);
        final MaterialEditText oldPwdEdit = (MaterialEditText) view.findViewById(R.id.et_pass1);
        final MaterialEditText newPwdEdit = (MaterialEditText) view.findViewById(R.id.et_pass2);
        final MaterialEditText confirmPwdEdit = (MaterialEditText) view.findViewById(R.id.et_pass3);
        newPwdEdit.setMinCharacters(6);

        final DialogInterface.OnClickListener submitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                DialogUtils.hideDialog(dialog);
                // The checks run in order and stop at the first failure, which marks that field
                // and focuses it. For example, if the old password is filled in and the new one is
                // "12345", the length check fails before the two new entries are compared.
                if (oldPwdEdit.length() == 0) {
                    oldPwdEdit.setError("请输入原始密码");
                    oldPwdEdit.requestFocus();
                } else if (newPwdEdit.length() < 6) {
                    newPwdEdit.setError("请输入新密码,最少长度6位");
                    newPwdEdit.requestFocus();
                } else if (confirmPwdEdit.length() < 6) {
                    confirmPwdEdit.setError("请输入新确认密码,最少长度6位");
                    confirmPwdEdit.requestFocus();
                } else if (!StringUtils.isEqual(newPwdEdit.getText().toString(), confirmPwdEdit.getText().toString())) {
                    confirmPwdEdit.setError("两次输入的新密码不一致");
                    confirmPwdEdit.requestFocus();
                } else {
                    // showLoadingDialog is paired with dismissLoadingDialog in onFinish, so the
                    // indicator is cleared on both success and error.
                    showLoadingDialog();
                    ApiService.updatePassword(oldPwdEdit.getText().toString(), newPwdEdit.getText().toString(),
                            confirmPwdEdit.getText().toString(), new JsonResponseHandler<Result>() {
                                @Override
                                public void onSuccessObject(int code, Result result) {
                                    if (result.OK()) {
                                        // The new password is stored encrypted under user.pwd.
                                        // forceDismiss runs only after the server accepts the
                                        // change.
                                        AppContext.getInstance().setProperty("user.pwd",
                                                CryptoUtils.encrypt("YOUR_ENCRYPTION_KEY", newPwdEdit.getText().toString()));
                                        DialogUtils.forceDismiss(dialog);
                                        AppContext.showToast("更新密码成功.");
                                    } else {
                                        AppContext.showToast(result.getMsg());
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    // Replaces the error text with a fixed failure message before
                                    // the base handler processes it.
                                    super.onError("更新密码失败.");
                                }

                                @Override
                                public void onFinish() {
                                    dismissLoadingDialog();
                                }
                            });
                }
            }
        };

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog with forceDismiss, the same call used after a
                // successful submit.
                DialogUtils.forceDismiss(dialog);
            }
        };
        DialogUtils.showViewDialogWithCancel(this, view, "修改密码", submitListener, cancelListener).show();
    }

	private void showGenderDialog() {
		// The list position maps to the server's gender code: index 0 sends 1 and index 1 sends 2.
		// The current email is sent unchanged because editUserInfo takes both fields.
		final String[] genders = {"男", "女"};
        DialogUtils.showListDialog(this, "修改性别", genders, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
                showLoadingDialog();
                ApiService.editUserInfo(which == 0 ? 1 : 2, user.getEmail(),
                        new JsonResponseHandler<RespLogon>() {
                            @Override
                            public void onSuccessObject(int code, RespLogon logon) {
                                if (logon.OK()) {
                                    // The label is taken from the chosen list entry rather than
                                    // from the returned user, and the returned user is then saved
                                    // to AppContext.
                                    mGender.setText(genders[which]);
                                    user = logon.getRs().getUser();
                                    AppContext.getInstance().saveUser(user);
                                    AppContext.showToast("更新性别成功.");
                                } else {
                                    AppContext.showToast(logon.getMsg());
                                }
                                // dismissLoadingDialog also runs in onFinish, so it must tolerate
                                // being called twice.
                                dismissLoadingDialog();
                            }

                            @Override
                            public void onError(String error) {
                                super.onError("更新性别失败");
                            }

                            @Override
                            public void onFinish() {
                                dismissLoadingDialog();
                            }
                        });
            }
        }).show();
	}

	private void showEmailDialog() {
		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_option, null);
		final MaterialEditText emailEdit = (MaterialEditText) view
				.findViewById(R.id.et_name);
		// Pre-fills the current email and places the cursor at its end.
		emailEdit.setText(user.getEmail());
		emailEdit.setSelection(emailEdit.getText().length());
        emailEdit.setHint("example@acme.example");

        final DialogInterface.OnClickListener submitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                DialogUtils.hideDialog(dialog);
                // Empty input, and any address that AppUtils.isEmailValid rejects, is marked on
                // the field without calling the server.
                if (emailEdit.length() == 0) {
                    emailEdit.setError("请输入邮箱地址");
                    emailEdit.requestFocus();
                } else if (!AppUtils.isEmailValid(emailEdit.getText().toString())) {
                    emailEdit.setError("请输入正确的邮箱地址");
                    emailEdit.requestFocus();
                } else {
                    final String email = emailEdit.getText().toString();
                    showLoadingDialog();
                    // Sends the current gender back unchanged, so only the email changes.
                    ApiService.editUserInfo(user.getGender(), email,
                            new JsonResponseHandler<RespLogon>() {
                                @Override
                                public void onSuccessObject(int code, RespLogon logon) {
                                    if (logon.OK()) {
                                        // The dialog is closed only when the server accepts the
                                        // change.
                                        DialogUtils.forceDismiss(dialog);
                                        mEmail.setText(email);
                                        user = logon.getRs().getUser();
                                        AppContext.getInstance().saveUser(user);
                                        AppContext.showToast("更新邮箱成功.");
                                    } else {
                                        AppContext.showToast(logon.getMsg());
                                    }
                                    dismissLoadingDialog();
                                }

                                @Override
                                public void onError(String error) {
                                    super.onError("更新邮箱失败");
                                }

                                @Override
                                public void onFinish() {
                                    dismissLoadingDialog();
                                }
                            });
                }
            }
        };

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.forceDismiss(dialog);
            }
        };
        DialogUtils.showViewDialogWithCancel(this, view, "修改邮箱", submitListener, cancelListener).show();
	}

    public void onAvatarClick() {
        // The avatar flow needs a loaded user, because openCamera builds the temp file name from
        // the user's open ID.
        if (user == null) {
            AppContext.showToast("");
        } else {
            showAvatarChooser();
        }
    }

    private File avatarFile;
    private Bitmap avatarBitmap;

    private void uploadAvatar() {
        // Decodes the cropped file at a 200 by 200 sample size, and the upload starts only when
        // avatarBitmap is non-null. editAvatar sends the file itself, not the bitmap.
        if (!StringUtils.isEmpty(avatarPath) && avatarFile.exists()) {
            avatarBitmap = ImageUtils.decodeSampledBitmap(avatarPath, 200, 200);
        } else {
            AppContext.showToast("头像不存在，上传失败");
        }

        if (avatarBitmap != null) {
            showLoadingDialog("正在上传头像...");
            try {
                // On success, the new URL updates the avatar view, the user and the cached copy,
                // and the refresh broadcast tells other screens to reload.
                ApiService.editAvatar(avatarFile,
                        new JsonResponseHandler<RespAvater>() {
                            @Override
                            public void onSuccessObject(int code, RespAvater response) {
                                if (response.OK()) {
                                    AppContext.showToast("更换成功");
                                    mUserFace.setAvatarUrl(response.getRs().getAvatarUrl());
                                    user.setAvatar(response.getRs().getAvatarUrl());
                                    AppContext.getInstance().saveUser(user);
                                    sendBroadcast(new Intent("com.alnora.training.notify.view.refresh.avater"));
                                } else {
                                    AppContext.showToast(response.getMsg());
                                }
                            }

                            @Override
                            public void onError(String error) {
                                super.onError("更换头像失败");
                            }

                            @Override
                            public void onFinish() {
                                // Clears the progress shown by showLoadingDialog above, on both
                                // success and error.
                                dismissLoadingDialog();
                            }
                        });
            } catch (FileNotFoundException ex) {
                // This path shows the same message as a missing crop file and clears the loading
                // dialog itself.
                AppContext.showToast("头像不存在，上传失败");
                dismissLoadingDialog();
            }
        }

    }

    private void showAvatarChooser() {
        // The options come from the choose_picture array: position 0 leads to the gallery and
        // position 1 to the camera permission check.
        DialogUtils.showListDialog(MyInfoFragment2.this, "设置你的靓照", getResources().getStringArray(R.array.choose_picture), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPictureSourceSelected(which);
            }
        }).show();
    }

    private void onPictureSourceSelected(int which) {
        // Any other position is ignored.
        switch (which){
            case 0:
                openGallery();
                break;
            case 1:
                requestCameraPermission();
                break;
        }
    }

    private String cameraPath;
    private File cameraFile;
    /**
     * REQUEST_CAMERA_PERMISSION is matched in onPermissionsGranted to open the camera once the
     * grant arrives.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;
    private static final int REQUEST_ALBUM_PERMISSION = 200;
    private void openCamera() {
        try {
            // Any failure here, or while starting the camera, shows the authorisation toast
            // instead of propagating.
            cameraFile = AppUtils.createTempFile(this, user.getOpenId());
            cameraPath = cameraFile.getAbsolutePath();
            // Remember the path in case this activity is recreated while the camera is open
            AppContext.putString("camera_cache_temp", cameraPath);

            // The camera app writes the full picture to this file. onActivityResult then reads it
            // back from cameraFile or from the saved path.
            Uri uri = Uri.fromFile(cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(
                    MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, uri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception ex) {
            Toast.makeText(this, "拍照无法完成初始化,请正确授权.", Toast.LENGTH_LONG).show();
        }
    }

    private void openGallery() {
        // Below API 19 the picker uses ACTION_GET_CONTENT; otherwise it uses ACTION_PICK on
        // external images. Both wrap the intent in a chooser and use request code 2, and
        // onActivityResult reads that result with data.getData().
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(
                    Intent.createChooser(intent, "选择图片"), 2);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(
                    Intent.createChooser(intent, "选择图片"), 2);
        }
    }

    private Uri cropUri;
    private String avatarPath;
    /**
     * Chooses where the crop activity writes its result and records it in avatarPath, avatarFile
     * and cropUri for uploadAvatar to use. Returns null, after showing a toast, when external
     * storage is not mounted.
     */
    private Uri createCropOutput(Uri srcUri) {
        Uri dstUri;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File avatarFileDir = new File(avatarDir);
            if (!avatarFileDir.exists()) {
                avatarFileDir.mkdirs();
            }
            // The file name is "acme_crop_", then a 14-digit yyyyMMddHHmmss stamp, then the
            // source's extension, so crops made in different seconds get different files.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String origPath = ImageUtils.getPath(srcUri);
            // Tries the path lookup by URI alone first, and falls back to the context-based lookup
            // when that gives an empty path.
            if (StringUtils.isEmpty(origPath)) {
                origPath = ImageUtils.getPath(this, srcUri);
            }

            String extName = FileUtils.getExtension(origPath);
            // Falls back to png when no extension can be read from the source path.
            if (StringUtils.isEmpty(extName)) {
                extName = "png";
            }
            String fileName = "acme_crop_"+timestamp+"."+extName;

            avatarPath = avatarDir+fileName;
            avatarFile = new File(avatarPath);
            cropUri = Uri.fromFile(avatarFile);
            dstUri = cropUri;
        } else {
            AppContext.showToast("无法保存上传的头像，请检查SD卡是否挂载");
            dstUri = null;
        }
        return dstUri;
    }

    private void cropImage(Uri uri) {
        // Cropping needs both read and write storage permission. If either is missing, the request
        // goes out with REQUEST_STORAGE_PERMISSION, and onPermissionsGranted calls back here with
        // pickedUri.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
               || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        } else {
            try {
                // Asks the system crop activity for a square 1:1 crop scaled to 200 by 200 and
                // written to the file chosen by createCropOutput. Its result arrives as
                // REQUEST_CROP.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("output", createCropOutput(uri));
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("scale", true);
                intent.putExtra("scaleUpIfNeeded", true);
                startActivityForResult(intent, REQUEST_CROP);
            } catch (Exception ex) {
                Toast.makeText(this, "裁剪无法完成初始化,请正确授权.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void requestCameraPermission() {
        // The camera needs the camera permission and both storage permissions. When all are held
        // it opens directly; otherwise the result returns through onRequestPermissionsResult with
        // REQUEST_CAMERA_PERMISSION.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            try {
                openCamera();
            } catch (Exception ex) {
                Toast.makeText(this, "相机无法完成初始化,请正确授权.", Toast.LENGTH_LONG).show();
            }
        } else {
            ActivityCompat.requestPermissions(this, perms, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        int resId;
        // The tip depends only on the first listed permission: camera gives the camera tip and
        // every other case gives the album tip. The dialog's first button opens the app settings
        // screen.
        if (perms.get(0).equals(Manifest.permission.CAMERA)) {
            resId = R.string.required_camera_tip;
        } else if (perms.get(0).equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            resId = R.string.required_album_tip;
        } else {
            resId = R.string.required_album_tip;
        }
        DialogUtils.showThreeButtonDialog(this, "权限申请",
                getString(resId),
                "去设置", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                    }
                }, null).show();
    }

    /**
     * The image chosen from the gallery or the camera, kept so that a crop interrupted by a
     * permission request can be retried.
     */
    private Uri pickedUri;
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Resumes the step that asked: the storage code retries the crop with the remembered
        // pickedUri, and the camera code opens the camera.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                cropImage(pickedUri);
                break;
            case REQUEST_CAMERA_PERMISSION:
                openCamera();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which turns it into onPermissionsGranted or
        // onPermissionsDenied calls on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored, so a cancelled crop uploads nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CROP:
                    uploadAvatar();
                    break;
                case REQUEST_CAMERA:
                    // When the camera file is usable its URI is taken directly; otherwise the path
                    // saved before the camera launched is used. Either way the photo goes on to
                    // cropping.
                    if (cameraFile != null && cameraFile.exists()) {
                        pickedUri = Uri.fromFile(cameraFile);
                    } else {
                        // Fall back to the path saved before launching the camera
                        cameraPath = AppContext.getString("camera_cache_temp", cameraPath);
                        pickedUri = Uri.fromFile(new File(cameraPath));
                    }
                    cropImage(pickedUri);
                    break;
                case 2:
                    // For a gallery result, the picked image's URI comes from the returned intent.
                    pickedUri = data.getData();
                    cropImage(pickedUri);
                    break;
            }
        }
    }

}
