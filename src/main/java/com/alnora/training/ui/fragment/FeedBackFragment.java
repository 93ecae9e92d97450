/*
 * Runs a feedback form where the user picks one of three feedback types, enters content and
 * optional contact text, and may attach up to three images before submitting. Every bound click
 * goes through onClick, which dispatches to type selection, image picking or submission. Image
 * picking first checks storage permissions through EasyPermissions, then opens a single-image
 * selector or a preview screen depending on whether that slot already holds a path.
 * onActivityResult fills or clears slots in imagePaths, and submitFeedback validates the form,
 * turns stored paths into files and posts them through ApiService behind a loading indicator.
 */
package com.alnora.training.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.ui.MultiImageSelectorActivity;
import com.norvivel.core.utils.ImageUtils;
import com.norvivel.core.utils.MapUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.Result;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.widget.PhotoActivity;
import com.alnora.training.utils.SerializableMap;
import com.alnora.training.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class FeedBackFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    @Bind(R.id.tv_type1)
    TextView mType1;
    @Bind(R.id.tv_type2)
    TextView mType2;
    @Bind(R.id.tv_type3)
    TextView mType3;
    @Bind(R.id.et_feedback)
    EditText mEtContent;
    @Bind(R.id.et_contact)
    EditText mEtContact;
    @Bind(R.id.iv_upload1)
    ImageView mUpload1;
    @Bind(R.id.iv_upload2)
    ImageView mUpload2;
    @Bind(R.id.iv_upload3)
    ImageView mUpload3;

    /**
     * 0 means no type chosen, and submitFeedback refuses to send while it stays 0; otherwise it
     * holds the integer parsed from the selected TextView's tag.
     */
    private int feedbackType = 0;
    /**
     * Shared by requestPermissions and both permission callbacks, which ignore any other request
     * code.
     */
    private final static int permissionRequestCode = 300;

    /**
     * Saved by chooseImage so onPermissionsGranted can resume picking for the same slot after the
     * permission dialog closes.
     */
    private ImageView permissionRetryView;

    /**
     * The slot awaiting a selector result; request code 2 in onActivityResult shows the chosen
     * image in this view and stores it under this view's tag key.
     */
    private ImageView pendingUploadView;
    /**
     * Maps a slot index parsed from an upload view's tag to the local path of its chosen image.
     * submitFeedback reads keys 0, 1 and 2 as the three attachments, and request code 3 maps key 0
     * to mUpload1, key 1 to mUpload2 and any other key to mUpload3.
     */
    private Map<Integer, String> imagePaths = MapUtils.newMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so no container layout params are applied to the root view.
        View view = inflater.inflate(R.layout.fragment_feedback, null);
        // Fills the @Bind fields and click listeners; until this runs every view field is null.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void initViews(View rootView) {
        mEtContent.clearFocus();
        mEtContact.clearFocus();
    }

    @Override
    public void initData() {

    }

    @Override
    @OnClick({R.id.tv_type1, R.id.tv_type2, R.id.tv_type3, R.id.iv_upload1, R.id.iv_upload2, R.id.iv_upload3, R.id.btn_submit})
    public void onClick(View view) {
        // All seven listed views arrive here, so the id picks the action; an id not listed falls
        // through and does nothing.
        switch (view.getId()) {
            case R.id.tv_type1:
            case R.id.tv_type2:
            case R.id.tv_type3:
                selectFeedbackType((TextView) view);
                break;
            case R.id.iv_upload1:
            case R.id.iv_upload2:
            case R.id.iv_upload3:
                chooseImage((ImageView) view);
                break;
            case R.id.btn_submit:
                submitFeedback();
                break;
        }
    }

    /**
     * 选择反馈类型
     *
     * @param textView
     */
    private void selectFeedbackType(TextView textView) {
        // Clearing all three first keeps exactly one type selected. For example, tapping a view
        // whose tag is "2" marks only that view and sets feedbackType to 2. The tag must hold an
        // integer string, because Integer.valueOf throws on anything else.
        mType1.setSelected(false);
        mType2.setSelected(false);
        mType3.setSelected(false);
        textView.setSelected(true);
        feedbackType = Integer.valueOf(textView.getTag().toString());
    }

    public void chooseImage(ImageView uploadImageView) {
        // Stored before the permission check because a request that has to ask the user finishes
        // later, in onPermissionsGranted.
        permissionRetryView = uploadImageView;
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both read and write storage permissions must already be granted; otherwise the request
        // goes out and its result comes back through onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            try {
                openImage(permissionRetryView);
            } catch (Exception e) {
                Toast.makeText(getContext(), "相册无法完成初始化,请正确授权.", Toast.LENGTH_LONG).show();
            }
        } else {
            // Ask for both permissions
            EasyPermissions.requestPermissions(this, "请求获取相册权限", permissionRequestCode, perms);
        }
    }

    public void openImage(ImageView uploadImageView) {
        pendingUploadView = uploadImageView;
        // The tag gives the slot index, which is the key into imagePaths.
        int selid = Integer.valueOf(uploadImageView.getTag().toString());
        Intent intent;
        // A filled slot opens the preview screen under request code 3 with the slot index and
        // every stored path. An empty slot opens the selector under request code 2, limited to one
        // image with the camera shown. For example, tapping slot 1 while imagePaths has key 1
        // opens the preview with selid 1.
        if (imagePaths.containsKey(selid)) {
            intent = new Intent(getActivity(), PhotoActivity.class);
            //图片索引
            intent.putExtra("selid", selid);
            intent.putExtra("dataTag", AppUtils.buildDataTag(imagePaths));
            intent.putExtra("dataList", AppUtils.buildDataList(imagePaths));
            startActivityForResult(intent, 3);
        } else {
            intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
            intent.putExtra("show_camera", true);
            intent.putExtra("max_select_count", 1);
            intent.putExtra("select_count_mode", 0);
            startActivityForResult(intent, 2);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results change nothing; both branches read from data only after an OK result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    List<String> paths = data.getStringArrayListExtra("select_result");
                    // Only the first path is used, matching the max_select_count of 1 set in
                    // openImage. It is shown with a file scheme and stored under the pending
                    // view's tag key, replacing any earlier path for that slot.
                    ImageUtils.displayImage(ImageDownloader.Scheme.FILE.wrap(paths.get(0)), pendingUploadView);
                    imagePaths.put(Integer.valueOf(pendingUploadView.getTag().toString()), paths.get(0));
                    break;
                }
                case 3: {
                    Bundle argument = data.getExtras();
                    SerializableMap maps = (SerializableMap) argument.get("deletePath");
                    // Removal goes through the iterator so entries can be dropped during the walk;
                    // each key also present in the returned deletePath map is removed and its view
                    // reset to the blank image.
                    Iterator<Map.Entry<Integer, String>> it = imagePaths.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, String> entry = it.next();
                        int k = entry.getKey();
                        String v = entry.getValue();
                        if (maps.getMap().containsKey(k)) {
                            it.remove();
                            if (k == 0) {
                                mUpload1.setImageResource(R.drawable.image_blank);
                            } else if (k == 1) {
                                mUpload2.setImageResource(R.drawable.image_blank);
                            } else {
                                mUpload3.setImageResource(R.drawable.image_blank);
                            }
                        }

                    }
                    break;
                }
            }
        }
        // The superclass still receives every result, including ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submitFeedback() {
        // A type and non-empty content are required; the contact field is sent even when empty.
        if (feedbackType == 0) {
            AppContext.showToast("请选择反馈类型");
            return;
        }
        if (mEtContent.length() == 0) {
            AppContext.showToast("请输入反馈内容");
            return;
        }





        //获取输入内容
        showLoading();
        String feedbackContent = mEtContent.getText().toString();
        String contactText = mEtContact.getText().toString();
        // A slot with no stored path passes null for its file; with only key 2 set, for example,
        // file1 and file2 stay null and file3 points to that path.
        File file1 = null, file2 = null, file3 = null;
        if (imagePaths.containsKey(0)) {
            file1 = new File(imagePaths.get(0));
        }
        if (imagePaths.containsKey(1)) {
            file2 = new File(imagePaths.get(1));
        }
        if (imagePaths.containsKey(2)) {
            file3 = new File(imagePaths.get(2));
        }
        try {
            // The loading indicator shown above is dismissed in onFinish on the network path, or
            // in the catch block when ApiService throws FileNotFoundException.
            ApiService.submitFeedback(getActivity(), feedbackContent, contactText, feedbackType, file1, file2, file3, new JsonResponseHandler<Result>(Result.class) {
                @Override
                public void onSuccessObject(int code, Result result) {
                    // Success closes the host activity; a rejected result shows the server's
                    // message and leaves the form open.
                    if (result.OK()) {
                        AppContext.showToast("已收到您的建议，谢谢");
                        FeedBackFragment.this.getActivity().finish();
                    } else {
                        AppContext.showToast(result.getMsg());
                    }
                }

                @Override
                public void onError(String msg) {
                    // Replaces any incoming error text with a fixed network-error message before
                    // handing it to the base handler.
                    super.onError("网络异常，请稍后重试");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    FeedBackFragment.this.dismissLoading();
                }
            });
        } catch (FileNotFoundException e) {
            // Reached when ApiService reports an attachment file missing; loading is dismissed
            // here directly.
            e.printStackTrace();
            AppContext.showToast("图片不存在，提交失败");
            dismissLoading();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only the storage request made by chooseImage is answered; other request codes are
        // ignored.
        if (requestCode == permissionRequestCode) {
            Toast.makeText(getContext(), "相册无法完成初始化,请正确授权.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == permissionRequestCode) {
            // Resumes picking for the slot saved in chooseImage before the request.
            openImage(permissionRetryView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions route the outcome to onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
