package cn.m4399.operate.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Result;
import cn.m4399.operate.ApkInstaller;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.FileUtils;

import java.io.File;

/**
 * Background task that rebuilds an upgrade package by applying a patch to the old package through
 * the native applyPatch, then starts the installer. execute takes the old package path first and
 * the patch path second; the merged file is written next to the patch. The listener gets progress
 * step 4 before the merge and step 5 after a successful one, while failures end with onFinished
 * and code 1, 2 or 3.
 */
class TaskMerge extends AsyncTask<String, Void, Result<Void>> {

    UpgradeProgress<Void> progressListener;
    /**
     * Set in doInBackground and read by onPostExecute to install or delete the merged file.
     */
    private String mergedPath;

    public TaskMerge(UpgradeProgress<Void> operateProgress) {
        this.progressListener = operateProgress;
    }

    /**
     * old + patch -> new
     *
     * @return 0 if ok.
     */
    @Keep
    public native static int applyPatch(String patchPath, String oldPath, String outPath);

    @Override
    protected Result<Void> doInBackground(String... strings) {
        final String oldPackagePath = strings[0];
        final String patchPath = strings[1];

        // Both inputs must exist; otherwise the task ends with code 1 before any file is created.
        if (!FileUtils.exists(patchPath) || !FileUtils.exists(oldPackagePath)) {
            return new Result<Void>(1, false, ResourceHelper.stringId("m4399_ope_upd_error_file_access"));
        }

        // Example: "/sdcard/upd/game.apk.patch" becomes "/sdcard/upd/game.apk"; replace removes
        // every ".patch" occurrence in the path, not only a suffix.
        this.mergedPath = patchPath.replace(".patch", "");
        // A leftover file from an earlier attempt is deleted before an empty one is created.
        FileUtils.delete(mergedPath);

        if (!FileUtils.createFile(mergedPath, new String[0])) {
            return new Result<Void>(1, false, ResourceHelper.stringId("m4399_ope_upd_error_merge_io"));
        }

        FileUtils.prepareFile(mergedPath);

        Logger.debug("%s, %s, %s", patchPath, oldPackagePath, mergedPath);
        int result = applyPatch(patchPath, oldPackagePath, mergedPath);

        // Only a native return of 0 counts as success; any other value maps to code 2.
        return result == 0 ?
                Result.SUCCESS : new Result<Void>(2, false, ResourceHelper.stringId("m4399_ope_upd_error_merge_xdelta3"));
    }

    @Override
    protected void onPreExecute() {
        if (null != progressListener) {
            progressListener.onProgress(4L);
        }
    }

    @Override
    protected void onPostExecute(Result<Void> voidResult) {
        if (null != progressListener) {
            if (voidResult.isSuccess()) {
                progressListener.onProgress(5L);
                // When the installer launches, no onFinished is sent here; only a failed launch
                // reports code 3.
                boolean success = ApkInstaller.install(new File(mergedPath));
                if (!success) {
                    progressListener.onFinished(3, ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_upd_error_launch_apk_installer")), null);
                }
            } else {
                progressListener.onFinished(voidResult.code(), voidResult.message(), null);
                // After reporting the failure, the merged file, if one was made, is deleted.
                FileUtils.delete(mergedPath);
            }
        } else {
            Logger.warn("Patch merge finished, bug progress listener is null");
        }
    }
}
