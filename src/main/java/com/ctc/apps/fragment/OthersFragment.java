/*
 * Backs up, restores and clears the app's local records, and opens the other settings-style
 * screens from one menu view. Backup and restore run in a fixed order: a click shows a confirm
 * dialog, the confirm button requests permissions with a request code, and onPermissionGranted
 * uses that code to pick export, import or the update check. Export, import and clear each run on
 * a plain Thread and report back through ResultHandler. In each message, obj is the toast text and
 * what selects a follow-up step. The backup file is line-based: a section name line, a marker
 * line, one '|' separated record per line, then a closing marker line.
 */
package com.ctc.apps.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.Message2;
import com.ctc.apps.data.Track;
import com.ctc.apps.update.UpdateChecker;
import com.ctc.apps.util.AppPaths;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.LogFileWriter;
import com.ctc.apps.util.PermissionUtil;
import com.ctc.csmsv2bluetooth.AboutActivity;
import com.ctc.csmsv2bluetooth.AccountActivity;
import com.ctc.csmsv2bluetooth.BDTimeActivity;
import com.ctc.csmsv2bluetooth.DeviceActivity;
import com.ctc.csmsv2bluetooth.RechargeActivity;
import com.ctc.csmsv2bluetooth.SettingsActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class OthersFragment extends Fragment implements View.OnClickListener, PermissionUtil.PermissionCallback {
    /**
     * Shown by each background job and dismissed only in ResultHandler, so every job path must end
     * by sending a message.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate; the worker threads use it, so no job may start before onCreate has run.
     */
    private MessageStore recordStore;
    private Handler handler;
    /**
     * Same file that exportData writes through AppPaths.appDir and "bd_backup.bak", and whose
     * existence the restore button checks.
     */
    private String backupPath;
    /**
     * One array serves both the export and the import request, so both actions need storage and
     * contacts permission.
     */
    private String[] permissions;

    // Marker lines written before and after each section of the backup file
    private final byte startMarker;
    private final byte endMarker;
    /**
     * Codes 1 and 2 are matched in onPermissionGranted; code 0 is used by the update button.
     */
    private int storageRequestCode;
    private int contactsRequestCode;

    public OthersFragment() {
        this.backupPath = AppPaths.appDir + File.separator + "bd_backup.bak";
        this.startMarker = (byte) 0xFA;
        this.endMarker = (byte) 0xFF;
        this.permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS};
        this.storageRequestCode = 1;
        this.contactsRequestCode = 2;
        // Posts results from the worker threads to the Looper of the thread that constructs the
        // fragment.
        this.handler = new ResultHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordStore = new MessageStore(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.others, container, false);
        view.findViewById(R.id.tv_others_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(intent);
            }
        });
        view.findViewById(R.id.tv_others_account).setOnClickListener(this);
        view.findViewById(R.id.tv_others_about).setOnClickListener(this);
        view.findViewById(R.id.tv_others_device).setOnClickListener(this);
        view.findViewById(R.id.tv_others_recharge).setOnClickListener(this);
        view.findViewById(R.id.tv_others_bdtime).setOnClickListener(this);
        view.findViewById(R.id.tv_others_backup).setOnClickListener(this);
        view.findViewById(R.id.tv_others_restore).setOnClickListener(this);
        view.findViewById(R.id.tv_others_update).setOnClickListener(this);

        return view;
    }

    // action 0: export, 1: import, anything else just closes the dialog
    public void showConfirmDialog(Context context, String title, String message, boolean showCancel, final int action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (action) {
                    case 0:
                        // The request code carries the chosen action through the permission flow;
                        // code 1 later runs exportData.
                        PermissionUtil.requestPermissions(OthersFragment.this,
                                storageRequestCode, permissions);
                        break;
                    case 1:
                        PermissionUtil.requestPermissions(OthersFragment.this,
                                contactsRequestCode, permissions);
                        break;
                    default:
                        // Reached, for example, with action 3 from the restore button when no
                        // backup file exists, so confirming only dismisses the dialog.
                        dialog.cancel();
                        break;
                }
            }
        });

        if (showCancel) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        builder.show();
    }

    private void sendRefreshBroadcast() {
        FragmentActivity activity = getActivity();
        // Skips the broadcast when the fragment is no longer attached to an activity.
        if (activity != null) {
            activity.sendBroadcast(new Intent("android.intent.action.csms.refresh_list"));
        }
    }

    /**
     * Parses the backup file on a worker thread and inserts each record into the store or the
     * contacts helper, according to the current section.
     */
    protected void importData() {
        progressDialog.setMessage("正在导入...");
        progressDialog.show();
        new Thread() {
            public void run() {
                ArrayList<String> lines = readLines(backupPath);
                try {
                    // The markers are decoded with the same charset that readLines uses, so they
                    // compare equal to the decoded marker lines.
                    String startChar = new String(new byte[]{startMarker}, "gb2312");
                    String endChar = new String(new byte[]{endMarker}, "gb2312");
                    // Stays empty until the first section name is seen, so records before it match
                    // no case and are ignored.
                    String category = "";
                    for (int i = 0; i < lines.size(); i++) {
                        String line = lines.get(i);
                        // A section name switches the category; the line after it is read in its place
                        if (line.equals("contacts") ||
                                line.equals("messages") ||
                                line.equals("phrases") ||
                                line.equals("command_records") ||
                                line.equals("locations") ||
                                line.equals("tracks")) {
                            category = line;
                            // The line after a section name is its opening marker, and the marker
                            // check below skips it.
                            line = lines.get(++i);
                        }

                        if (line.equals(startChar) || line.equals(endChar)) {
                            continue;
                        }

                        // The limit -1 keeps trailing empty fields, e.g. "a|b|" gives three parts,
                        // so field indexes still line up when the last field is empty.
                        String[] parts = line.split("\\|", -1);
                        switch (category) {
                            case "contacts":
                                ContactsHelper.getInstance(getActivity()).insertContact(parts[0], parts[1]);
                                break;
                            case "messages":
                                // Reverses the export's newline-to-\r mapping in the body; the
                                // address type from parts[1] is passed as the last argument.
                                recordStore.insertMessage(parts[0], parts[2].replaceAll("\r", "\n"), Long.parseLong(parts[3]),
                                        Long.parseLong(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]),
                                        Integer.parseInt(parts[7]), Integer.parseInt(parts[1]));
                                break;
                            case "phrases":
                                recordStore.insertPhrase(parts[0]);
                                break;
                            case "command_records":
                                recordStore.insertCommand(parts[0], parts[1], Integer.parseInt(parts[2]));
                                break;
                            case "locations":
                                recordStore.insertLocation(parts[0], parts[1], Integer.parseInt(parts[2]), parts[3],
                                        Double.parseDouble(parts[4]), Double.parseDouble(parts[5]), parts[6], parts[7],
                                        Integer.parseInt(parts[8]));
                                break;
                            case "tracks":
                                Track track = new Track(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Long.parseLong(parts[2]),
                                        Boolean.parseBoolean(parts[3]), parts[4]);
                                recordStore.insertTrack(track);
                                break;
                        }
                    }
                    // what 2 makes ResultHandler broadcast a list refresh.
                    Message msg = Message.obtain();
                    msg.obj = "导入完成";
                    msg.what = 2;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    // Any parse or insert failure stops the import at that line, and rows inserted
                    // before it stay in the store. what stays 0, so the handler only shows the
                    // toast.
                    ThrowableExtension.printStackTrace(e);
                    Message msg = Message.obtain();
                    msg.obj = "导入出错";
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Writes the messages, phrases, locations and tracks sections in that order on a worker
     * thread. importData reads the fields back by the same positions.
     */
    protected void exportData() {
        progressDialog.setMessage("正在导出...");
        progressDialog.show();

        new Thread() {
            public void run() {
                try {
                    LogFileWriter out = new LogFileWriter(AppPaths.appDir, "bd_backup.bak", false);
                    // Reused for every record and emptied before each one.
                    StringBuffer sb = new StringBuffer();
                    out.write("messages\n");
                    out.write(startMarker);
                    out.write("\n");
                    List<Message2> messages = recordStore.getAllMessages();
                    for (Message2 msg : messages) {
                        sb.delete(0, sb.length());
                        sb.append(msg.getAddress()).append("|")
                                .append(msg.getAddressType()).append("|")
                                .append(msg.getBody().replaceAll("\n|\r\n", "\r")).append("|")
                                .append(msg.getDate()).append("|")
                                .append(msg.getDateSent()).append("|")
                                .append(msg.getRead()).append("|")
                                .append(msg.getStatus()).append("|")
                                .append(msg.getType()).append("\n");
                        out.write(sb.toString());
                    }
                    out.write(endMarker);
                    out.write("\n");

                    out.write("phrases\n");
                    out.write(startMarker);
                    out.write("\n");
                    for (String phrase : recordStore.getAllPhrases()) {
                        out.write(phrase + "\n");
                    }
                    out.write(endMarker);
                    out.write("\n");

                    out.write("locations\n");
                    out.write(startMarker);
                    out.write("\n");
                    List<MessageStore.Location> locations = recordStore.getAllLocations();
                    for (MessageStore.Location l : locations) {
                        sb.delete(0, sb.length());
                        sb.append(l.address).append("|")
                                .append(l.name).append("|")
                                .append(l.type).append("|")
                                .append(l.date).append("|")
                                .append(l.lng).append("|")
                                .append(l.lat).append("|")
                                .append(l.content).append("|")
                                .append(l.receiveDate).append("|")
                                .append(l.trackId).append("\n");
                        out.write(sb.toString());
                    }
                    out.write(endMarker);
                    out.write("\n");

                    out.write("tracks\n");
                    out.write(startMarker);
                    out.write("\n");
                    List<Track> tracks = recordStore.getAllTracks();
                    for (Track t : tracks) {
                        sb.delete(0, sb.length());
                        sb.append(t.getId()).append("|")
                                .append(t.getTerminal()).append("|")
                                .append(t.getDatetime()).append("|")
                                .append(t.isEnds()).append("|")
                                .append(t.getRemarks()).append("\n");
                        out.write(sb.toString());
                    }
                    out.write(endMarker);
                    out.write("\n");

                    // The writer is closed before the success message is sent.
                    out.close();
                    Message msg = Message.obtain();
                    msg.obj = "导出完成";
                    // what 1 makes ResultHandler offer to clear the data that was just exported.
                    msg.what = 1;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    // what stays 0 here, so a failed export only shows the toast and dismisses the
                    // progress dialog.
                    Message msg = Message.obtain();
                    msg.obj = "导出失败";
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Reached from ResultHandler after a successful export; confirming runs clearData.
     */
    protected void showClearConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.attention).setMessage("是否清除所有数据？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearData();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Empties the messages, locations and phrases on a worker thread, then asks for a list refresh
     * through what 2.
     */
    protected void clearData() {
        progressDialog.setMessage("正在删除...");
        progressDialog.show();

        new Thread() {
            public void run() {
                // Obtained before the try, so the success path and the failure path send the same
                // Message object.
                Message msg = Message.obtain();
                try {
                    recordStore.clearMessages();
                    recordStore.clearLocations();
                    recordStore.clearPhrases();
                    msg.obj = "删除成功";
                    msg.what = 2;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    msg.obj = "删除出错";
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    // Reads the file as gb2312 text split at '\n' into trimmed lines; null on any error
    private static ArrayList<String> readLines(String filePath) {
        ArrayList<String> lines = new ArrayList<String>();
        FileInputStream is = null;
        try {
            // Holds the bytes read so far that have not yet been split into lines.
            ByteArrayBuffer stream = new ByteArrayBuffer(1024);
            byte[] buf = new byte[1024];
            int len;
            is = new FileInputStream(filePath);
            while ((len = is.read(buf)) != -1) {
                stream.append(buf, 0, len);
                // buf now holds all pending bytes, the previous tail plus the new read, and is
                // scanned from index 0.
                buf = stream.toByteArray();
                int begin = 0, idx = 0, length = buf.length;
                for (int i = 0; i < length; i++) {
                    if (buf[i] == '\n') {
                        idx = i;
                        byte[] lineBuf = new byte[idx - begin];
                        System.arraycopy(buf, begin, lineBuf, 0, lineBuf.length);
                        // trim also removes a '\r' left before the '\n' by CRLF line endings.
                        String line = new String(lineBuf, "gb2312").trim();
                        lines.add(line);
                        begin = idx + 1;
                    }
                }
                // Keep only the unfinished tail for the next read
                stream.clear();
                // For example, reading "ab\ncd" adds "ab" and keeps "cd". A following read of
                // "e\n" then yields the line "cde". Bytes after the last '\n' at end of file are
                // never added.
                if (begin < length) {
                    byte[] out = Arrays.copyOfRange(buf, begin, buf.length);
                    stream.append(out, 0, out.length);
                }
            }
            return lines;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                    // A return inside finally replaces the pending return of lines, so a failing
                    // close also makes the result null.
                    return null;
                }
            }
        }
        return null;
    }

    public void checkUpdate() {
        // Builds the update checker from the current activity each time the update flow is
        // granted.
        UpdateChecker uc = new UpdateChecker(getActivity(), "https://updates.example/csms/version-dd.json", "提示");
        uc.checkUpdate(true);
    }

    @Override
    public void onClick(View v) {
        // The settings item has its own listener in onCreateView; all the others route here.
        switch (v.getId()) {
            case R.id.tv_others_about:
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.tv_others_account:
                intent = new Intent(getActivity(), AccountActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.tv_others_backup:
                showConfirmDialog(getActivity(), getString(R.string.attention), "文件导出到" + AppPaths.appDir +
                        File.separator + "bd_backup.bak,点击确定开始导出", true, 0);
                break;
            case R.id.tv_others_bdtime:
                intent = new Intent(getActivity(), BDTimeActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.tv_others_device:
                intent = new Intent(getActivity(), DeviceActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.tv_others_recharge:
                intent = new Intent(getActivity(), RechargeActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.tv_others_restore:
                // Restore checks for the file before asking for permissions; when it is missing, a
                // single-button dialog with action 3 is shown instead.
                File backup = new File(backupPath);
                if (!backup.exists()) {
                    showConfirmDialog(getActivity(), getString(R.string.attention), "SD卡没有备份文件！", false, 3);
                } else {
                    showConfirmDialog(getActivity(), getString(R.string.attention), "确定导入数据？", true, 1);
                }
                break;
            case R.id.tv_others_update:
                // Request code 0 sends the grant result to checkUpdate and a denial to the
                // network-permission toast.
                PermissionUtil.requestPermissions(this, 0, new String[]{Manifest.permission.INTERNET});
                break;
        }
    }

    @Override
    public void onPermissionGranted(int code) {
        // Code 0 runs the update check, code 1 exports, and any other code, in practice 2,
        // imports.
        if (code == 0) {
            checkUpdate();
        } else if (code == 1) {
            exportData();
        } else {
            importData();
        }
    }

    @Override
    public void onPermissionDenied(int code) {
        // Any code other than 0 came from backup or restore, which both need storage and contacts
        // permission.
        if (code == 0) {
            Toast.makeText(getContext(), "无网络权限，不能检查更新", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "请开启存储和联系人权限来完成操作", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The platform delivers results to the fragment, and this hands them to PermissionUtil
        // along with this fragment as the callback.
        PermissionUtil.dispatchResult(requestCode, permissions, grantResults, this);
    }

    // what 1: export finished, offer to clear the data; what 2: data changed, refresh the lists
    private static class ResultHandler extends Handler {
        /**
         * Held weakly so that a pending message does not keep a destroyed fragment alive.
         */
        WeakReference<OthersFragment> fragmentRef;

        ResultHandler(OthersFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is collected or detached are dropped without
            // showing a toast or dismissing the dialog.
            OthersFragment fragment = fragmentRef.get();
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    // Dismissed for every result, success or failure, before any follow-up step
                    // runs.
                    fragment.progressDialog.dismiss();
                    switch (msg.what) {
                        case 1:
                            fragment.showClearConfirm();
                            break;
                        case 2:
                            fragment.sendRefreshBroadcast();
                            break;
                    }
                }
            }
        }
    }
}
