/*
 * Starts the delete flow as two activities. confirmDeletefile opens a confirmation screen, and
 * startDeleteDlg opens the progress screen with PROGRESS_DELETE. The paths go through
 * CameraApplication rather than the Intent, while the optional task ids travel as an Intent extra.
 */
package com.brasalix.dv.biz;

import android.app.Activity;
import android.content.Intent;

import com.brasalix.dv.dlg.ConfirmForActivity;
import com.brasalix.dv.dlg.DlgForProcessActivity;
import com.welrira.CameraApplication;

import java.util.ArrayList;

public class HiDeleteFile {
	/**开启删除对话框*/
	public void confirmDeletefile(Activity activity){
		Intent intent = new Intent(activity,ConfirmForActivity.class);
		activity.startActivityForResult(intent, 0);
	}
	
	/** 开启文件删除进度对话框 */
	public void startDeleteDlg(ArrayList<String> listPath,ArrayList<Integer> nIdArray,Activity activity) {
		Intent intent = new Intent(activity,
				DlgForProcessActivity.class);
		intent.putExtra("progressType", HiDefine.PROGRESS_DELETE);
		((CameraApplication)activity.getApplication()).setPathList(listPath);
		if(nIdArray!=null){
			intent.putIntegerArrayListExtra("nTaskIDArray", nIdArray);
		}
		
		activity.startActivityForResult(intent, 0);
	}
}
