/* Stand-in for the IM client SDK (no IM server here): a file message, local and remote. */
package cn.wildfirechat.message;

public class FileMessageContent extends MessageContent {
    private final String name;
    private final long size;
    public String localPath;
    public String remoteUrl;

    public FileMessageContent(String name, long size, String localPath, String remoteUrl) {
        this.name = name;
        this.size = size;
        this.localPath = localPath;
        this.remoteUrl = remoteUrl;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
