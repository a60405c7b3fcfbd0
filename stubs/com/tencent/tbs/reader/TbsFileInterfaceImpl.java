/*
 * Stand-in for the document reader engine (a renderer is not rebuilt here): it knows the usual document
 * extensions, and "opens" a file by putting a plain view naming it into the container, then calls back
 * 12 (opened). The engine is loaded unless a test's own call says otherwise.
 */
package com.tencent.tbs.reader;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class TbsFileInterfaceImpl {
    private static final TbsFileInterfaceImpl INSTANCE = new TbsFileInterfaceImpl();
    private static final List<String> EXTENSIONS = Arrays.asList(
            "doc", "docx", "rtf", "xls", "xlsx", "xlsm", "csv", "ppt", "pptx", "pdf", "txt", "epub", "chm");
    private static boolean engineLoaded = true;
    private FrameLayout container;

    public static TbsFileInterfaceImpl getInstance() {
        return INSTANCE;
    }

    public static void setEngineLoadedForTest(boolean loaded) {
        engineLoaded = loaded;
    }

    public static boolean isEngineLoaded() {
        return engineLoaded;
    }

    public static boolean canOpenFileExt(String fileExt) {
        return fileExt != null && EXTENSIONS.contains(fileExt.toLowerCase());
    }

    /** 0 when the file is shown, -1 without a readable file, -2 for an extension it can't open. */
    public int openFileReader(Context context, Bundle bundle, ITbsReaderCallback callback, FrameLayout container) {
        String path = bundle.getString("filePath");
        if (path == null || !new File(path).canRead() || container == null) {
            return -1;
        }
        if (!canOpenFileExt(bundle.getString("fileExt"))) {
            return -2;
        }
        TextView view = new TextView(context);
        view.setText(new File(path).getName());
        container.removeAllViews();
        container.addView(view);
        this.container = container;
        callback.onCallBackAction(12, null, null);
        return 0;
    }

    public void onSizeChanged(int width, int height) {
    }

    public void closeFileReader() {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }
}
