// SKELETON - to be replaced
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;

import java.io.File;

public class FileChooserDialog extends Dialog {
	public FileChooserDialog(Context context) { super(context); }
	public void setFolderMode(boolean folderMode) {}
	public void setFilter(String filter) {}
	public void addListener(OnFileSelectedListener listener) {}
	public interface OnFileSelectedListener {
		void onFileSelected(Dialog source, File file);
		void onFileSelected(Dialog source, File folder, String name);
	}
}
