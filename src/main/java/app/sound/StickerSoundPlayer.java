/*
 * A MediaPlayer that plays in-memory audio. The bytes are written to a temp file under the
 * internal "stickerSound/" directory, and that file is set as the data source by file descriptor.
 * release also deletes the temp file.
 */
package app.sound;

import android.media.MediaPlayer;

import storage.JobExecutor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class StickerSoundPlayer extends MediaPlayer {
    private File tempFile = null;

    public final void setDataFromBytes(byte[] bArr) throws IOException {
        File file = new File(JobExecutor.getInstance().getInternalPath() + "stickerSound/");
        file.mkdirs();
        // createTempFile gives each sticker sound a unique name, so concurrent players do not
        // share a file.
        this.tempFile = File.createTempFile("stickerSound", ".tmp", file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(this.tempFile));
        try {
            bufferedOutputStream.write(bArr);
            bufferedOutputStream.flush();
        } finally {
            bufferedOutputStream.close();
        }
        FileInputStream fileInputStream = new FileInputStream(this.tempFile);
        try {
            // The data source is set from the descriptor while the stream is open; the stream is
            // closed right after setDataSource returns.
            super.setDataSource(fileInputStream.getFD());
        } finally {
            fileInputStream.close();
        }
    }

    @Override
    public final void release() {
        super.release();
        // The file is deleted only after the player has been released.
        if (this.tempFile != null && this.tempFile.exists()) {
            this.tempFile.delete();
        }
    }
}
