/*
 * Shows the lamps of the current room as an expandable list of groups, and lets the user control,
 * rename, move and save them. A child RoomFragment reports room changes and switch toggles through
 * the two listener interfaces. Each room change rebuilds the list from LampManager, and later
 * reloads use the stored roomId. Tapping a group or a lamp fills LampManager.selectedLamps and
 * opens ControlActivity, a long press opens a rename or move chooser, and the Save menu item
 * copies every lamp of the room into a new Scene stored in the database. The list adapter is
 * created in onCreateView, so onResume and onSwitchChanged depend on that having run first.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flyco.dialog.d.a_2;
import com.flyco.dialog.d.b_2;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.activity.MoveRoomActivity;
import com.zalderix.multylamp.ui.adapter.LampListAdapter;
import com.zalderix.multylamp.ui.dialog.GroupRenameDialog;
import com.zalderix.multylamp.ui.dialog.LampRenameDialog;
import com.zalderix.multylamp.ui.dialog.NameInputDialog;
import com.zalderix.multylamp.util.DebugLog;
import com.zalderix.multylamp.util.PrefsUtils;
import com.zalderix.multylamp.util.VersionUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class HomeFragment extends Fragment implements RoomFragment.RoomChangeListener, RoomFragment.SwitchListener {
    private ExpandableListView expandableListView;
    private LampListAdapter groupAdapter;
    /**
     * Room whose lamps are shown; it starts at 0 and is updated by onRoomChanged, and reloads,
     * saved scenes and adopted devices all use it.
     */
    private int roomId = 0;

    /**
     * Request code for MoveRoomActivity; onActivityResult reloads the list only for this code.
     */
    private final int moveRoomRequestCode = 101;
    /**
     * Static, so the device pool alert appears at most once per process, not once per fragment
     * instance.
     */
    private static boolean poolAlertShown = false;

    /**
     * Asks for a name, then stores a Scene holding one SceneItem per lamp of the current room,
     * copying lightness, colour, on state, ids and mac.
     */
    private void showSaveSceneDialog() {
        new NameInputDialog(getActivity(),
                new NameInputDialog.TextConfirmListener() {
                    @Override
                    public void onConfirm(String name) {
                        DbUtils db = DbInstance.getInstance().getDbUtils(getActivity());
                        int maxId = 0;
                        try {
                            // The new scene id is the sceneId of the Scene this query returns plus
                            // one, e.g. 4 gives 5, or 1 when no scene is stored; if the query
                            // throws DbException the id stays 0.
                            Scene maxScene = db.a(Selector.from(Scene.class)
                                    .orderBy("sceneId", true));
                            if (maxScene != null) {
                                maxId = maxScene.getSceneId();
                            }
                            Log.i("","getMaxSceneId:"+maxId);
                            maxId += 1;
                        } catch (DbException e) {
                            e.printStackTrace();
                        }

                        Scene scene = new Scene();
                        scene.setRoomId(roomId);

                        List<Lamp> lamps = LampManager.getLampsByRoom(roomId);
                        for (int i = 0; i < lamps.size(); i++) {
                            Lamp lamp = lamps.get(i);
                            SceneItem item = new SceneItem();
                            item.setLightness(lamp.getLightness());
                            item.setIntName(lamp.getIntName());

                            // Every item gets the fixed coordinates -1, -1 rather than anything
                            // read from the lamp.
                            item.setX(-1);
                            item.setY(-1);
                            item.setR(lamp.getR());
                            item.setG(lamp.getG());
                            item.setB(lamp.getB());
                            item.setLampId(lamp.getLampId());
                            item.setMac(lamp.getMac());
                            // Each item is tagged with the new scene id before anything is saved,
                            // so the items and the scene share that id.
                            item.setSceneId(maxId);
                            item.setOn(lamp.isOn());

                            scene.items.add(item);
                        }
                        scene.setName(name);
                        scene.setAddFromControlSide(true);
                        // Every scene saved here gets the same fixed file name under the scene
                        // directory.
                        scene.setStringPath(DebugLog.getStoragePath(getActivity()) + "/"
                                + "defaultScene23");
                        try {
                            Scene lastScene = db.a(Selector.from(Scene.class)
                                    .orderBy("myOrder", true));
                            // The new scene's myOrder is one past that of the Scene returned by
                            // the myOrder query, e.g. 7 gives 8, or 1 when no scene is stored.
                            scene.setMyOrder((lastScene == null ? 0 : lastScene.getMyOrder()) + 1);
                            // The scene row is written before its items; a DbException in either
                            // step is only printed, and initViews on the host is still called,
                            // which requires the host to be MainActivity.
                            db.a(scene);
                            db.a(scene.items);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        ((MainActivity)getActivity()).initViews();
                    }
                }).show();
    }

    /**
     * Redraws the rows when a rename dialog closes, so a new name shows at once.
     */
    private final DialogInterface.OnDismissListener renameDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            groupAdapter.notifyDataSetChanged();
        }
    };

    private void showLampDialog(Lamp lamp) {
        new LampRenameDialog(getActivity(), lamp).setOnDismissListener(renameDismissListener).show();
    }

    /**
     * Builds a chooser for a long-pressed row: a group (lamp null) gets only Rename, while a lamp
     * gets Rename and Move.
     */
    private void showLampActionDialog(final Lamp lamp, final OuterGroup group) {
        String[] menus = null;
        a_2 chooserDialog;
        if (lamp == null) {
            menus = new String[]{getString(R.string.Rename)};
            chooserDialog = new a_2(getActivity(), menus, null);
        } else {
            menus = new String[]{getString(R.string.Rename), getString(R.string.Move)};
            chooserDialog = new a_2(getActivity(), menus, null);
        }


        chooserDialog.a(getString(R.string.PleaseChoose));
        chooserDialog.a(false);
        chooserDialog.b(getString(R.string.Cancel));
        chooserDialog.setCanceledOnTouchOutside(false);
        chooserDialog.a(new com.flyco.dialog.b.b() {
            @Override
            public void a(AdapterView<?> parent, View view, int pos, long id) {
                // Position 1 exists only in the two-item menu built for a lamp, so lamp is
                // non-null in that branch.
                if (pos == 0) {
                    if (lamp != null) {
                        showLampDialog(lamp);
                    } else if (group != null) {
                        showGroupDialog(group);
                    }
                    chooserDialog.dismiss();
                } else if (pos == 1) {
                    // The chooser is dismissed before MoveRoomActivity starts; the lamp is
                    // identified by lampId and mac, and a RESULT_OK answer reloads the list in
                    // onActivityResult.
                    chooserDialog.dismiss();
                    Intent intent = new Intent(getActivity(), MoveRoomActivity.class);
                    intent.putExtra("lampId", lamp.getLampId());
                    intent.putExtra("mac", lamp.getMac());
                    startActivityForResult(intent, moveRoomRequestCode);
                }
            }
        });
        chooserDialog.show();
    }

    private void showGroupDialog(OuterGroup group) {
        new GroupRenameDialog(getActivity(), group).setOnDismissListener(renameDismissListener).show();
    }

    /**
     * Shows a two-step fullscreen guide once per app version: it appears whenever the version name
     * stored under OPERATION_SHOW differs from the current one.
     */
    private void showOperationGuide() {
        String shownVersion = PrefsUtils.getString(getActivity(), "OPERATION_SHOW");
        if (!VersionUtils.getVersionName(getActivity()).equals(shownVersion)) {
            final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);

            dialog.setContentView(R.layout.dialog_operation);

            final ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            // The tag tracks the guide step: the first tap moves from step 1 to the second image,
            // and the second tap stores the current version and closes, so a guide closed any
            // other way is shown again next time.
            imageView.setTag(1);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((Integer) imageView.getTag() == 1) {
                        imageView.setTag(2);
                        imageView.setImageResource(R.drawable.operation_click2);
                    } else {
                        PrefsUtils.putString(getActivity(), "OPERATION_SHOW",
                                VersionUtils.getVersionName(getActivity()));
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Rebuilds the adapter from LampManager's groups for the given room and expands every group;
     * because group clicks are consumed in onCreateView, the groups stay expanded.
     */
    private void loadGroups(int roomId) {
        groupAdapter = new LampListAdapter(getActivity(), LampManager.getOuterGroups(roomId));
        expandableListView.setAdapter(groupAdapter);
        for (int i = 0; i < groupAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    private void showDevicePoolAlert() {
        // Shown only while room 0 has lamps and the static flag is still unset; the flag is set
        // before showing so that a later call cannot stack a second alert.
        if (LampManager.getLampsByRoom(0).size() != 0 && !poolAlertShown) {
            poolAlertShown = true;
            b_2 alertDialog = new b_2(getActivity());
            alertDialog.a(false);
            String content = getString(R.string.DevicePoolAlert);

            alertDialog
                    .b(content).a(1)
                    .a(new String[]{getString(R.string.OK)});
            alertDialog.show();
        }
    }

    /**
     * If LampManager.scannedLamps is non-empty, shows the found-device banner; tapping it adopts
     * every scanned lamp into the current room, while cancel only hides the banner and leaves the
     * lamps in scannedLamps.
     */
    private void checkNewDevice(View root) {
        if (LampManager.scannedLamps.size() > 0) {
            final LinearLayout layout = (LinearLayout) root.findViewById(R.id.layout_foundDevice);
            layout.setVisibility(View.VISIBLE);
            Button cancelBtn = (Button) root.findViewById(R.id.btn_cancelAddAction);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < LampManager.scannedLamps.size(); i++) {
                        // Each scanned lamp gets the current room, a fresh id from nextLampId and
                        // a name built from that id, e.g. id 7 gives lamp7.
                        LampManager.scannedLamps.get(i).setRoomId(roomId);
                        LampManager.scannedLamps.get(i).setIntName(LampManager.nextLampId());
                        LampManager.scannedLamps.get(i).setName("lamp" + LampManager.scannedLamps.get(i).getIntName());
                    }
                    // Scanned lamps move into allLamps and the scanned list is cleared before
                    // saving, so they cannot be added twice.
                    LampManager.allLamps.addAll(LampManager.scannedLamps);
                    LampManager.scannedLamps.clear();
                    LampManager.saveLamps(getActivity());
                    layout.setVisibility(View.GONE);
                    loadGroups(roomId);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onRoomChanged(int roomId) {
        // loadGroups takes the new id as a parameter, so storing the field afterwards does not
        // affect this load; later reloads read the field.
        loadGroups(roomId);
        this.roomId = roomId;
    }

    @Override
    public void onSwitchChanged(boolean on) {
        // Only redraws the existing adapter so the on/off state shown in the rows refreshes;
        // groups are not reloaded.
        groupAdapter.notifyDataSetChanged();;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("", "onActivityResult--requestCode：" + requestCode + "--resultCode：" + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case moveRoomRequestCode:
                // A cancelled move leaves the list as it is.
                if (resultCode == Activity.RESULT_OK) {
                    Log.i("", "onActivityResult--MOVELAMPACTION--initList");
                    loadGroups(roomId);
                }

                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem;
        // onOptionsItemSelected matches item id 0 to open the save-scene dialog.
        menuItem =menu.add(0, 0, 0, getString(R.string.Save));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would not run and the Save item would not appear.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        RoomFragment roomFragment = RoomFragment.getInstance();
        // Both listeners are set before the child fragment is added, so they are in place when it
        // is attached.
        roomFragment.setOnRoomChangeListener(this);
        roomFragment.setOnSwitchListener(this);
        getChildFragmentManager().beginTransaction()
                .add(R.id.frame_room, roomFragment)
                .commit();
        expandableListView = (ExpandableListView) root.findViewById(R.id.expandableListView);
        expandableListView.setGroupIndicator(null);
        // Tapping a group selects all its lamps, sets LampManager.groupControlling to true and opens
        // ControlActivity titled with the group name; returning true consumes the click so the
        // group does not collapse.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                OuterGroup group = groupAdapter.getOuterGroup(groupPosition);
                LampManager.groupControlling = true;
                LampManager.selectedLamps.clear();
                LampManager.selectedLamps.addAll(group.getLamps());
                Intent intent = new Intent(getActivity(), ControlActivity.class);
                intent.putExtra("lampName", group.getName());
                startActivity(intent);
                return true;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.i("", "onChildClick");
                Lamp lamp = groupAdapter.getLamp(groupPosition, childPosition);
                Log.i("", "lamp mac:"+lamp.hashCode());
                Intent intent = new Intent(getActivity(), ControlActivity.class);
                intent.putExtra("lampName", lamp.getName());
                // A single lamp is controlled with groupControlling false and with selectedLamps holding
                // only this lamp.
                LampManager.groupControlling = false;
                LampManager.selectedLamps.clear();
                LampManager.selectedLamps.add(lamp);
                startActivity(intent);
                return true;
            }
        });

        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view carries its group and child positions as tags; child position -1
                // marks a group header, which gets the group chooser.
                int groupPosition = (int) (view.getTag(R.string.tag1));
                int childPosition = (int) (view.getTag(R.string.tag2));
                if (childPosition == -1) {
                    OuterGroup group = groupAdapter.getOuterGroup(groupPosition);
                    showLampActionDialog(null, group);
                } else {
                    Lamp lamp = groupAdapter.getLamp(groupPosition, childPosition);
                    showLampActionDialog(lamp, null);
                }
                return true;
            }
        });
        // The adapter must exist before onResume runs, because onResume calls notifyDataSetChanged
        // on it.
        loadGroups(roomId);
        showDevicePoolAlert();

        showOperationGuide();

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                showSaveSceneDialog();
                break;
        }
        // Always passes on to the superclass, even after handling item 0.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows on return, e.g. after ControlActivity, so lamp states changed while
        // away are shown.
        groupAdapter.notifyDataSetChanged();
    }

}
