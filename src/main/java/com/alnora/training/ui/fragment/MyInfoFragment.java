/*
 * Shows the logged-in user's profile, lets the user change their password, gender and email
 * through dialogs, and lets them replace their avatar. Profile data starts from the cached login
 * user, is refreshed from the server, and each successful edit replaces the shared user field and
 * saves it through AppContext. Changing the avatar is a chain of activity results: a picker dialog
 * opens either the gallery (request code 2) or, once camera permission is granted, the camera
 * (REQUEST_CAMERA). The returned image goes to the system crop activity (REQUEST_CROP), whose
 * output file is then uploaded. cropPath and cropFile are filled in by cropOutputUri before
 * cropping starts, and uploadAvatar reads them afterwards.
 */
package com.alnora.training.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvivel.core.AppConfig;
import com.norvivel.core.bean.User;
import com.norvivel.core.services.http.JsonResponseHandler;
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
import com.alnora.training.ui.base.BaseFragment;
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

public class MyInfoFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    public static final int REQUEST_CROP = 0; //裁剪完成后回调的请求码，收到后上传头像
    public static final int REQUEST_CAMERA = 1;//相机回写的请求码

    /**
     * Folder for cropped avatar files. cropOutputUri appends the file name straight onto this
     * string without adding a separator.
     */
    private static final String PORTRAIT_DIR = AppConfig.getTrainingPath("portrait");
    /**
     * Used both as the crop output width and height and as the target size when the cropped file
     * is loaded back into a bitmap.
     */
    private static final int AVATAR_SIZE = 200;
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Set from the cached login user in initData and replaced by the user returned from each
     * successful fetch or edit. The dialogs read it to resend the fields that are not being
     * changed.
     */
    private User user;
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
     * cropUri, cropFile and cropPath all describe the same crop output file and are set together
     * in cropOutputUri.
     */
    private Uri cropUri;
    private File cropFile;
    /**
     * Holds the last bitmap loaded in uploadAvatar; the upload itself sends cropFile, not this
     * bitmap.
     */
    private Bitmap avatarBitmap;
    private String cropPath;
    /**
     * Path the camera was told to write to. It is also saved as a preference so it can be
     * recovered in onActivityResult if this field is blank there.
     */
    private String cameraPath;
    private File cameraFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_my_info, container, false);
        // Binding has to happen before initViews and initData run, because both of them use the
        // bound fields.
        ButterKnife.bind(this, viewGroup);
        return viewGroup;
    }

    @Override
    public void initViews(View rootView) {
        // Tapping the error layout runs the same server refresh again.
        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserInfo();
            }
        });
    }

    @Override
    public void initData() {
        // The cached user is shown at once, then loadUserInfo replaces it with fresh server data
        // when the reply arrives.
        user = getAppContext().getLoginUser();
        showUserInfo();
        loadUserInfo();
    }

    public void loadUserInfo() {
        // The reply is parsed into RespLogon. On success the server's user replaces the local one
        // and every view is redrawn.
        ApiService.fetchUserInfo(new JsonResponseHandler<RespLogon>(RespLogon.class) {
            @Override
            public void onSuccessObject(int status, RespLogon resp) {
                handleLogon(status, resp);
            }

            public void handleLogon(int status, RespLogon resp) {
                // When the server rejects the request, its message is shown and the user already
                // on screen is left as it was.
                if (resp.OK()) {
                    user = resp.getRs().getUser();
                    showUserInfo();
                } else {
                    AppContext.showToast(resp.getMsg());
                }
            }

        });
    }

    /**
     * Expects user to be non-null. The avatar falls back to the default drawable when the user has
     * no avatar value.
     */
    public void showUserInfo() {
        mUserFace.setAvatarUrl(toAvatarUrl(user.getAvatar()));
        mSchool.setText("学校：" + user.getSchoolName());
        // isTeacher chooses the label in front of the code, giving 工号 (staff number) for teachers
        // and 学号 (student number) otherwise.
        mUserCode.setText((isTeacher ? "工号：" : "学号：") + user.getUserCode());
        mRealName.setText(user.getRealName());
        mGender.setText(user.getGenderString());
        mMobile.setText(user.getMobile());
        mEmail.setText(user.getEmail());
        mGrade.setText(user.getGrade());
    }

    /**
     * A single handler for all four ids that the binder registers; any other id does nothing.
     */
    @OnClick({R.id.iv_avatar, R.id.tv_upt_pwd_btn, R.id.rl_gender, R.id.rl_email})
    @Override
    public void onClick(View v) {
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


    /**
     * The dialog has two password fields. Input is checked on the client side, and only valid
     * input reaches ApiService.updatePassword.
     */
    private void showChangePasswordDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit2_option, null);
        final MaterialEditText oldPassword = (MaterialEditText) v.findViewById(R.id.et_pass1);
        final MaterialEditText newPassword = (MaterialEditText) v.findViewById(R.id.et_pass2);
        // The six-character minimum shown by the field matches the newPassword.length() < 6 check
        // in the confirm handler.
        newPassword.setMinCharacters(6);
        DialogUtils.showViewDialogWithCancel(getActivity(), v, "修改修改密码", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The dialog is hidden first. forceDismiss runs only after the server confirms the
                // change.
                DialogUtils.hideDialog(dialog);
                if (oldPassword.length() == 0) {
                    oldPassword.setError("请输入旧密码");
                    oldPassword.requestFocus();
                } else if (newPassword.length() < 6) {
                    newPassword.setError("最少长度6位");
                    newPassword.requestFocus();
                } else {
                    showLoading();
                    // The new password text goes in as both the second and the third argument. The
                    // loading indicator is cleared in onFinish.
                    ApiService.updatePassword(oldPassword.getText().toString(), newPassword.getText().toString(), newPassword.getText().toString(), new JsonResponseHandler<Result>(Result.class) {
                        @Override
                        public void onSuccessObject(int status, Result resp) {
                            handleResult(status, resp);
                        }
                        public void handleResult(int status, Result resp) {
                            if (resp.OK()) {
                                DialogUtils.forceDismiss(dialog);
                                AppContext.showToast("更新密码成功.");
                            } else {
                                AppContext.showToast(resp.getMsg());
                            }
                        }
                        @Override
                        public void onError(String message) {
                            // Whatever the error message was, the base handler receives a fixed
                            // "password update failed" text instead.
                            super.onError("更新密码失败.");
                        }

                        @Override
                        public void onFinish() {
                            dismissLoading();
                        }
                    });
                }

            }
        }, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.forceDismiss(dialog);
                    }
                }).show();
    }

    /**
     * Picking an entry sends the gender change at once, with no confirm step.
     */
    private void showGenderDialog() {
        final String[] genders = new String[]{"男", "女"};

        DialogUtils.showListDialog(getActivity(), "修改性别",
                genders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        showLoading();
                        // List index maps to a gender code: index 0 (男) sends 1 and index 1 (女)
                        // sends 2. The current email is resent without change, because
                        // editUserInfo always takes both fields.
                        ApiService.editUserInfo(which == 0 ? 1 : 2, user.getEmail(), new JsonResponseHandler<RespLogon>(RespLogon.class) {
                            @Override
                            public void onSuccessObject(int status, RespLogon resp) {
                                handleLogon(status, resp);
                            }

                            public void handleLogon(int status, RespLogon resp) {
                                if (resp.OK()) {
                                    // The label is filled from the local choice, for example
                                    // genders[1] gives 女, before user is replaced with the server
                                    // copy and saved.
                                    mGender.setText(genders[which]);
                                    user = resp.getRs().getUser();
                                    AppContext.getInstance().saveUserInfo(user);
                                    AppContext.showToast("更新性别成功.");
                                } else {
                                    AppContext.showToast(resp.getMsg());
                                }
                                dismissLoading();
                            }

                            @Override
                            public void onError(String message) {
                                super.onError("更新性别失败");
                            }

                            @Override
                            public void onFinish() {
                                dismissLoading();
                            }
                        });
                    }
                }).show();
    }

    /**
     * The dialog opens already holding the current email. A new address must pass the empty check
     * and then AppUtils.isEmail before it is sent.
     */
    private void showEmailDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_option, null);
        final MaterialEditText emailInput = (MaterialEditText) v.findViewById(R.id.et_name);
        emailInput.setText(user.getEmail());
        // Puts the cursor after the existing text so the user can edit from the end.
        emailInput.setSelection(emailInput.getText().length());
        emailInput.setHint("user@mail.example");
        DialogUtils.showViewDialogWithCancel(getActivity(), v, "修改邮箱", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                DialogUtils.hideDialog(dialog);
                if (emailInput.length() == 0) {
                    emailInput.setError("请输入邮箱地址");
                    emailInput.requestFocus();
                } else if (!AppUtils.isEmail(emailInput.getText().toString())) {
                    emailInput.setError("请输入正确的邮箱地址");
                    emailInput.requestFocus();
                } else {
                    final String newEmail = emailInput.getText().toString();
                    showLoading();
                    // The current gender code is resent without change alongside the new email.
                    // newEmail is captured as final so the callback can show it.
                    ApiService.editUserInfo(user.getGender(), newEmail, new JsonResponseHandler<RespLogon>(RespLogon.class) {
                        @Override
                        public void onSuccessObject(int status, RespLogon resp) {
                            handleLogon(status, resp);
                        }

                        public void handleLogon(int status, RespLogon resp) {
                            if (resp.OK()) {
                                DialogUtils.forceDismiss(dialog);
                                // The view shows the typed address, and the saved user comes from
                                // the server response.
                                mEmail.setText(newEmail);
                                user = resp.getRs().getUser();
                                AppContext.getInstance().saveUserInfo(user);
                                AppContext.showToast("更新邮箱成功.");
                            } else {
                                AppContext.showToast(resp.getMsg());
                            }
                            dismissLoading();
                        }

                        @Override
                        public void onError(String message) {
                            super.onError("更新邮箱失败");
                        }

                        @Override
                        public void onFinish() {
                            dismissLoading();
                        }
                    });
                }
            }
        }, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.forceDismiss(dialog);
                    }
                }).show();
    }

    /**
     * Returns early when no user has been loaded, so the avatar picker opens only after initData
     * has set user.
     */
    public void onAvatarClick() {

        if (user == null) {
            AppContext.showToast("");
            return;
        }
        showAvatarSourceDialog();
    }

    /**
     * Runs after a crop result comes back. It needs cropPath and cropFile from cropOutputUri, and
     * checks that the cropped file exists before loading it at AVATAR_SIZE × AVATAR_SIZE.
     */
    private void uploadAvatar() {
        if (!StringUtils.isEmpty(cropPath) && cropFile.exists()) {
            avatarBitmap = ImageUtils.loadBitmap(cropPath, AVATAR_SIZE, AVATAR_SIZE);
        } else {
            AppContext.showToast("头像不存在，上传失败");
        }
        // The upload starts only when a bitmap is held. The request sends cropFile itself.
        if (avatarBitmap != null) {
            showLoadingDialog("正在上传头像...");
            try {
                // editAvatar can throw FileNotFoundException. The catch shows the same "avatar
                // missing" toast and clears the loading state.
                ApiService.editAvatar(cropFile, new JsonResponseHandler<RespAvater>(RespAvater.class) {
                    @Override
                    public void onSuccessObject(int status, RespAvater resp) {
                        handleAvatar(status, resp);
                    }

                    public void handleAvatar(int status, RespAvater resp) {
                        if (resp.OK()) {
                            AppContext.showToast("更换成功");
                            // The new URL is shown at once, stored on user and saved, so later
                            // screens and the next showUserInfo use it.
                            mUserFace.setAvatarUrl(toAvatarUrl(resp.getRs().getAvatarUrl()));
                            user.setAvatar(resp.getRs().getAvatarUrl());
                            AppContext.getInstance().saveUserInfo(user);
                            // A broadcast with this action lets other registered components
                            // refresh their avatar views.
                            getActivity().sendBroadcast(new Intent("com.alnora.training.notify.view.refresh.avater"));
                        } else {
                            AppContext.showToast(resp.getMsg());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        super.onError("更换头像失败");
                    }


                    @Override
                    public void onFinish() {
                        dismissLoading();
                    }
                });
            } catch (FileNotFoundException e) {
                AppContext.showToast("头像不存在，上传失败");
                dismissLoading();
            }
        }
    }


    /**
     * The list entries come from R.array.choose_picture, and the chosen index is passed on as is.
     */
    private void showAvatarSourceDialog() {
        DialogUtils.showListDialog(getActivity(), "设置你的靓照", getResources().getStringArray(R.array.choose_picture), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chooseAvatarSource(which);
            }
        }).show();

    }

    /**
     * Index 0 opens the gallery and index 1 goes through the camera permission check. Any other
     * index is ignored.
     */
    private void chooseAvatarSource(int which) {
        switch (which) {
            case 0:
                openGallery();
                break;
            case 1:
                requestCameraPermission();
                break;
        }
    }

    /**
     * Builds a timestamped JPEG path under external storage, records it, and asks a camera app to
     * write the photo there.
     */
    private void openCamera() {
        String cameraDir = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cameraDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/studyapp/Camera/";
            File storeDirectory = new File(cameraDir);
            if (!storeDirectory.exists())
                storeDirectory.mkdirs();

        }
        // cameraDir stays empty when external storage is not mounted, so the method stops here
        // before building any file.
        if (StringUtils.isEmpty(cameraDir)) {
            AppContext.showToastShort("无法保存照片，请检查SD卡是否挂载");
            return;
        }

        // The name is studyapp_ followed by a 14-digit yyyyMMddHHmmss timestamp and .jpg, so two
        // photos taken in the same second get the same name.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = "studyapp_" + sDateFormat.format(new Date()) + ".jpg";
        cameraFile = new File(cameraDir, fileName);
        Uri camera_output = Uri.fromFile(cameraFile);

        cameraPath = cameraDir + fileName;
        // Saving the path under camera_cache_temp lets onActivityResult rebuild cameraPath if the
        // field is blank when the photo comes back.
        AppContext.setPreference("camera_cache_temp",cameraPath);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_output);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, camera_output);
        intent.putExtra("orientation", 0);
        // The request is started on the hosting activity with REQUEST_CAMERA; the onActivityResult
        // below handles that code.
        getActivity().startActivityForResult(intent, REQUEST_CAMERA);

    }

    /**
     * Before API 19 the generic GET_CONTENT picker is used, and from 19 on ACTION_PICK on the
     * external image store. Both use request code 2, which onActivityResult sends to cropping.
     */
    private void openGallery() {
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
        }
    }

    /**
     * Works out the crop output file and sets cropPath, cropFile and cropUri as a side effect. It
     * returns null and shows a toast when external storage is not mounted.
     */
    private Uri cropOutputUri(Uri data) {
        Uri uri;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File storeDirectory = new File(PORTRAIT_DIR);
            if (!storeDirectory.exists())
                storeDirectory.mkdirs();

            String cropFileName = "studyapp_crop_";
            String suffix = ".jpg";
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            cropFileName += sDateFormat.format(new Date());
            // The source path is resolved from the Uri first; if that gives nothing, a second
            // lookup is tried through the activity.
            String originPath = ImageUtils.getPathFromUri(data);

            if (StringUtils.isEmpty(originPath)) {
                originPath = ImageUtils.getImagePath(getActivity(), data);
            }
            // The crop file keeps the source's extension, for example png for a .png source, and
            // falls back to jpg when no extension is found. The name is studyapp_crop_ plus the
            // timestamp plus that suffix.
            String postfix = FileUtils.getFileExtension(originPath);
            suffix = "jpg";
            if (!StringUtils.isEmpty(postfix)) {
                suffix = postfix;
            }
            cropFileName += ("." + suffix);
            cropPath = PORTRAIT_DIR + cropFileName;

            cropFile = new File(cropPath);
            cropUri = Uri.fromFile(cropFile);
            return cropUri;
        } else {
            AppContext.showToast("无法保存上传的头像，请检查SD卡是否挂载");
            return null;
        }
    }

    /**
     * Sends the image to the system crop action, asking for a square 1:1 crop scaled to
     * AVATAR_SIZE pixels on each side.
     */
    private void startCrop(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        // cropOutputUri runs here, so the crop fields are set before the crop activity starts and
        // are ready when REQUEST_CROP returns.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                cropOutputUri(data));

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        getActivity().startActivityForResult(intent, REQUEST_CROP); //裁剪结果以 REQUEST_CROP 回调
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CROP:
                    uploadAvatar();
                    break;
                case REQUEST_CAMERA:
                    // When cameraPath is blank it is read through AppContext.getProperty with the
                    // key openCamera saved it under, using the current value as the default.
                    if(StringUtils.isBlank(cameraPath))
                        cameraPath = AppContext.getProperty("camera_cache_temp", cameraPath);

                    startCrop(Uri.fromFile(new File(cameraPath)));
                    break;
                case 2:
                    // 从相册选取的图片，需要进行裁剪
                    startCrop(data.getData());
                    break;

            }
        }
    }

    /**
     * Without the permission it is requested with REQUEST_CAMERA; a grant then opens the camera in
     * onPermissionsGranted.
     */
    private void requestCameraPermission() {
        String[] permissions = {Manifest.permission.CAMERA};
        // Any exception thrown while preparing the camera becomes the same authorization toast
        // instead of reaching the caller.
        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            try {
                openCamera();
            }catch (Exception ex){
                Toast.makeText(getContext(), "相机无法完成初始化,请正确授权.", Toast.LENGTH_LONG).show();
            }
        } else {
            EasyPermissions.requestPermissions(this, "请求获取相机权限",
                    REQUEST_CAMERA, permissions);
        }

    }

    /**
     * Called through EasyPermissions for any denied request from this fragment; requestCode is not
     * checked.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(getContext(), "相机无法完成初始化,请正确授权.", Toast.LENGTH_LONG).show();
    }

    /**
     * A grant opens the camera the same way as when the permission was already held, with the same
     * exception guard.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        try {
            openCamera();
        }catch (Exception ex){
            Toast.makeText(getContext(), "相机无法完成初始化,请正确授权.", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions is what leads to onPermissionsGranted or
        // onPermissionsDenied being called.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    private String toAvatarUrl(String avatar) {
        return StringUtils.isBlank(avatar)?"drawable://" + R.drawable.def_avatar:avatar;
    }
}
