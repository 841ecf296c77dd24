// Stand-in for the Cosmic platform's AttachmentPanel: the files the user uploaded, each saved to the temp-file cache.
package kd.bos.form.control;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    /** The user uploads a file: it goes to the temp-file cache, the panel keeps its name and URL. */
    public void upload(String name, InputStream in) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", name);
        attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 7200));
        attachmentData.add(attachment);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
