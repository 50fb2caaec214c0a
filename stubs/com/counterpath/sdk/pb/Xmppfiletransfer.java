// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: XMPP file transfer codes and events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Xmppfiletransfer {
    private Xmppfiletransfer() {}

    public static final int FileTransferType_Incoming = 1200;
    public static final int FileTransferType_Outgoing = 1210;

    public static final int EndReason_Complete = 1300;
    public static final int EndReason_Interrupted = 1310;
    public static final int EndReason_Failed = 1320;
    public static final int EndReason_LocalCancel = 1330;
    public static final int EndReason_RemoteCancel = 1340;
    public static final int EndReason_BadFile = 1350;
    public static final int EndReason_BadConnection = 1360;
    public static final int EndReason_Unknown = 1399;

    public static class FileItem {
        private final int fileTransferItemHandle;
        private final String remotefileName;
        private final long fileSizeBytes;
        public FileItem(int handle, String remoteFileName, long sizeBytes) { fileTransferItemHandle = handle; remotefileName = remoteFileName; fileSizeBytes = sizeBytes; }
        public int getFileTransferItemHandle() { return fileTransferItemHandle; }
        public String getRemotefileName() { return remotefileName; }
        public long getFileSizeBytes() { return fileSizeBytes; }
    }

    public static final class XmppFileTransferEvents {
        private XmppFileTransferEvents() {}

        public static class NewFileTransferEvent {
            private final int fileTransferType;
            private final String remoteAddress, remoteDisplayName;
            private final List<FileItem> fileItems;
            public NewFileTransferEvent(int type, String remoteAddress, String remoteDisplayName, List<FileItem> items) {
                fileTransferType = type; this.remoteAddress = remoteAddress; this.remoteDisplayName = remoteDisplayName;
                fileItems = Collections.unmodifiableList(new ArrayList<>(items));
            }
            public int getFileTransferType() { return fileTransferType; }
            public String getRemoteAddress() { return remoteAddress; }
            public String getRemoteDisplayName() { return remoteDisplayName; }
            public List<FileItem> getFileItemsList() { return fileItems; }
        }

        public static class FileTransferEndedEvent {
            private final int endReason;
            public FileTransferEndedEvent(int endReason) { this.endReason = endReason; }
            public int getEndReason() { return endReason; }
        }

        public static class FileTransferItemEndedEvent {
            private final int fileTransferItemHandle, endReason;
            public FileTransferItemEndedEvent(int handle, int endReason) { fileTransferItemHandle = handle; this.endReason = endReason; }
            public int getFileTransferItemHandle() { return fileTransferItemHandle; }
            public int getEndReason() { return endReason; }
        }

        public static class FileTransferItemProgressEvent {
            private final int fileTransferItemHandle, percent;
            public FileTransferItemProgressEvent(int handle, int percent) { fileTransferItemHandle = handle; this.percent = percent; }
            public int getFileTransferItemHandle() { return fileTransferItemHandle; }
            public int getPercent() { return percent; }
        }

        public static class ErrorEvent {
            private final String errorText;
            public ErrorEvent(String errorText) { this.errorText = errorText; }
            public String getErrorText() { return errorText; }
        }
    }
}
