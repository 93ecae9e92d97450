/*
 * Callbacks to show a share dialog for a title, text, link and image, to return a keyed result,
 * and to open an image preview.
 */
package com.alnora.training.service.interf;

public interface ShareListener {
    /**
     * 显示分享对话框。
     */
    void showShareDialog(final String title, final String content,
                         final String url, final String imageUrl);

    /**
     * 设置返回参数。
     */
    void setResult(String code, String key, String result);
    /**
     * 展示图片浏览器。
     */
    void showImagePreview(int index, String imageURL);
}
