// Stand-in for the aFileDialog library's file chooser, which no package registry serves: only what
// the app calls, worked out from its callers.
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and the files whose names match the filter in a folder, starting at the
 * storage root; ".." goes up, a folder opens, a file goes to the listeners.
 */
public class FileChooserDialog extends Dialog {
	private File							folder		= Environment.getExternalStorageDirectory();
	private boolean							folderMode;
	private String							filter		= ".*";
	private List<OnFileSelectedListener>	listeners	= new ArrayList<>();
	private List<File>						entries;
	private ListView						list;

	public FileChooserDialog(Context context) {
		super(context);
		list = new ListView(context);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = entries.get(position);
				if (file.isDirectory()) {
					open(file);
				} else {
					for (OnFileSelectedListener listener : listeners) {
						listener.onFileSelected(FileChooserDialog.this, file);
					}
				}
			}
		});
		setContentView(list);
	}

	/** In folder mode only folders are listed. */
	public void setFolderMode(boolean folderMode) {
		this.folderMode = folderMode;
	}

	/** A regular expression the names of the listed files match. */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void addListener(OnFileSelectedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void show() {
		open(folder);
		super.show();
	}

	private void open(File folder) {
		this.folder = folder;
		setTitle(folder.getAbsolutePath());
		entries = new ArrayList<>();
		List<String> names = new ArrayList<>();
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			names.add("..");
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() || !folderMode && file.getName().matches(filter)) {
					entries.add(file);
					names.add(file.getName() + (file.isDirectory() ? "/" : ""));
				}
			}
		}
		list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	public interface OnFileSelectedListener {
		void onFileSelected(Dialog source, File file);

		/** For a new file of the given name in the folder. */
		void onFileSelected(Dialog source, File folder, String name);
	}
}
