/* Stand-in for the platform (not part of the permission module): one mail to send. */
package kd.bos.message.api;

import java.util.List;

public class EmailInfo {
    private String contentMimeType;
    private List<String> receiver;
    private String title;
    private String content;

    public String getContentMimeType() {
        return contentMimeType;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
