/*
 * Keeps the floor and room names offered in selection dialogs and the currently chosen floor and
 * room, and shows the dialogs that change them. The floor list, the chosen names, their indexes,
 * the space count and the last house id are static, so every instance shares them. The room list
 * belongs to each instance and starts from the room_array resource. For continued capture,
 * confirmInfoWhenContinueCapture loads a saved house once per house; otherwise
 * modifyFloorInfoOnModeFirst seeds a starting floor. The dialogs write the chosen name into
 * defaultFloor or defaultRoom and into caller-assigned TextViews, which must be set before a
 * dialog is shown.
 */
package com.telveza.vrhouse.capture.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telveza.vrhouse.capture.R;
import com.telveza.vrhouse.capture.model.Floor;
import com.telveza.vrhouse.capture.model.Room;

import java.util.ArrayList;

/*
 * 修改楼层/房间信息的 Dialog Manger
 * */

public class PanoramaInfoManagementUtil {

    //此参数用于记录创建房间数
    public static int spaceCount = 0;
    //输入房间名的EditText
    public EditText editTextImageName;
    //楼层选项Dialog的item,自定义时增加选项
    public static ArrayList<String> choiceItems = new ArrayList<String>();
    //房间选项Dialog的item,自定义时增加选项
    public ArrayList<String> roomChoiceItems = new ArrayList<String>();
    //最近一次选择房间之前的房间，用于恢复楼层名
    public static String defaultFloor = null;
    //最近一次选择房间之前的房间，用于恢复房间名
    public static String defaultRoom = null;
    //记录楼层默认选项的下标
    public static int defaultFloorIndex = -1;
    //记录房间默认选项的下标
    public static int defaultRoomIndex = 0;


    /**
     * Position tapped in the open select dialog; -1 means no tap yet, and confirm then falls back
     * to the default index.
     */
    int selectedFloorIndex = -1;
    int selectedRoomIndex = -1;

    private Context context = null;
    private BaseActivity activity = null;
    public TextView textFloorName;
    public TextView textFloorNameOld;
    public TextView textRoomName;
    public Button btnSelectFloor;

    /**
     * Id of the house whose floors were last loaded into the shared choiceItems; null until a
     * continue-capture or first-mode call records one.
     */
    public static String lastHouseId = null;

    public PanoramaInfoManagementUtil(Context context,BaseActivity activity){
        this.context = context;
        this.activity = activity;

        //初始化房间选项
        for (String s : this.context.getResources().getStringArray(R.array.room_array)){
            // Resource names come first, so index 0 is the first resource entry; resetDefaultFloor
            // reads that entry and needs this list to be non-empty.
            roomChoiceItems.add(s);
        }
    }

    public void increaseSpaceCount(){
        spaceCount++;
    }

    public int getSpaceCount(){
        return spaceCount;
    }
    /**
     * Resets to 1, not 0, unlike the initial value of the static field.
     */
    public void resetSpaceCount(){
        //重置房间计数
        spaceCount = 1;
    }

    public String getDefaultFloor(){
        return  defaultFloor;
    }

    public  void setDefaultFloor(String defaultFloor){
        PanoramaInfoManagementUtil.defaultFloor = defaultFloor;
    }

    public String getDefaultRoom(){
        return defaultRoom;
    }

    public void setDefaultRoom(String defaultRoom){
        PanoramaInfoManagementUtil.defaultRoom = defaultRoom;
    }

    public void resetDefaultFloor(){
        Log.e("cap", "onCreate: defaultFloor == null");
        // The name comes from a string resource and is added to choiceItems only if absent; index
        // 0 is recorded regardless, and showFloorSelectItems later replaces it with the name's
        // real position when it finds it.
        defaultFloor = activity.getResources().getString(R.string.firstCreateFloor);
        addStringToChoiceItem(defaultFloor);
        defaultFloorIndex = 0;
        //重置房间默认选项，当前房间名只与其所选楼层有关，跟之前楼层的房间无关，所以这里无论清除之前楼层的房间还是所有的房间都可以
        defaultRoom = roomChoiceItems.get(0);
        defaultRoomIndex = 0;

    }

    /**
     * Parses the five characters at positions 8 to 12 of the room's first image file name as a
     * number, e.g. "PANO_ABC12345.jpg" gives 12345. Throws if the room has no images, the name is
     * shorter than 13 characters or those characters are not a number.
     */
    public Long getSpaceCaptureTime(Room room){
        return  Long.parseLong(room.PanoramaImages.get(0).FileName.substring(8,13));

    }


    /**
     * Reads the house through HousePath and, for each floor in order, adds its name and its rooms'
     * names without duplicates while summing image counts. Example: floors holding 3 and 2 images
     * give spaceCount 5, and defaultFloor ends as the last floor's name.
     */
    public void setInfoWhenContinueCapture(){

        //把当前户型的所有楼层添加到choiceItems
        String houseId = activity.getIntent().getStringExtra("houseId");

        int count = 0;//记录该户型所有房间的照片数
        for(Floor f : HousePath.readHouse(houseId).Floors){
            addStringToChoiceItem(f.Name);
            for (Room r : f.Rooms){
                count += r.PanoramaImages.size();
                addStringToRoomChoiceItem(r.Name);
            }
            defaultFloor = f.Name;//定义为该户型最后一个楼层名
        }
        //根据该户型的所有房间照片数来确定spaceCount
        spaceCount = count;
    }

    public void confirmInfoWhenContinueCapture(){
        //lastHouseId == null 时将 lastHouseId 设置为该户型的 id,并对该户型的信息进行初始化（floor和room）
        String currentHouseId = activity.getIntent().getStringExtra("houseId");

        // The first call records this house and loads it; later calls reload only when the intent
        // names a different house, so returning to the same house keeps the lists and defaults as
        // they are.
        if (lastHouseId == null){
            lastHouseId = currentHouseId;
            setInfoWhenContinueCapture();
        } else if (!lastHouseId.equals(currentHouseId)){
            //currentHouseId 不为空且不等于 lastHouseId ，说明界面切换到另一套户型的继续拍摄
            //清空 choiceItems ，lastHouseId 更新为 currentHouseId，并对该户型的信息进行初始化
            choiceItems.clear();
            lastHouseId = currentHouseId;
            // Room names from the previous house are not cleared from roomChoiceItems, so they
            // remain alongside the new house's rooms.
            setInfoWhenContinueCapture();
        }

    }

    /**
     * Records the intent's house id only when none is recorded yet, then resets the default floor
     * and room on every call.
     */
    public void modifyFloorInfoOnModeFirst(){
        if (lastHouseId == null){
            lastHouseId = activity.getIntent().getStringExtra("houseId");
        }
        resetDefaultFloor();
    }


    /**
     * Linear, case-sensitive check that keeps insertion order, so "1F" and "1f" are both added.
     */
    public void addStringToChoiceItem(String name){
        boolean isExists = false;
        for (String s : choiceItems){
            if(s.equals(name)){
                isExists = true;
                break;
            }
        }
        if (!isExists){
            choiceItems.add(name);
        }
    }

    /**
     * Same rule as addStringToChoiceItem, applied to this instance's room list.
     */
    public void addStringToRoomChoiceItem(String name){
        boolean isExists = false;
        for (String s : roomChoiceItems){
            if(s.equals(name)){
                isExists = true;
                break;
            }
        }
        if (!isExists){
            roomChoiceItems.add(name);
        }
    }

    public void showAddNewFloorDialog(){
        final EditText newFoorName = new EditText(activity);
        newFoorName.setHint(R.string.enterFloorName);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.addNewFloorTitle)
                .setView(newFoorName)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String stringOfNewFoorName = newFoorName.getText().toString();
                        // Rejects input made only of spaces, such as "   "; a name with
                        // surrounding spaces, such as " 2F ", is stored with them.
                        if(!stringOfNewFoorName.replace(" ","").isEmpty()
                                && !TextUtils.isEmpty(newFoorName.getText())){
                            addStringToChoiceItem(stringOfNewFoorName);
                            // The new name becomes the chosen floor at once, without reopening the
                            // select dialog.
                            defaultFloor = stringOfNewFoorName;
                            textFloorName.setText(getDefaultFloor());
                            }
                }
                }).setCancelable(false).show();
    }

    public void showAddNewRoomDialog() {
        final EditText newRoomName = new EditText(activity);
        newRoomName.setHint(R.string.enter_room_name);
        new AlertDialog.Builder(activity).setTitle(R.string.add_new_room)
                .setView(newRoomName)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String stringOfNewRoomName = newRoomName.getText().toString();
                        if (!stringOfNewRoomName.replace(" ","").isEmpty() && !TextUtils.isEmpty(newRoomName.getText())){
                            addStringToRoomChoiceItem(stringOfNewRoomName);
                            defaultRoom = stringOfNewRoomName;
                            textRoomName.setText(getDefaultRoom());
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Builds an array snapshot of choiceItems for the single-choice list; the click handlers read
     * this snapshot, so names added while it is open appear only on the next call.
     */
    public void showFloorSelectItems(){
        //此处将ArrayList转换为String[]，以便单选控件 setSingleChoiceItems 使用
        int size = choiceItems.size();
        String[] choiceItemsString = new String[size];
        //遍历 choiceItems
        for (int i = 0 ; i < size ; i++){
            choiceItemsString[i] = choiceItems.get(i);
            //若 default == 遍历的name，记录i 作为Dialog要选择的初始index
            if (choiceItemsString[i].equals(defaultFloor)){
                // If defaultFloor is not in the list, defaultFloorIndex keeps whatever value it
                // had before.
                defaultFloorIndex = i;
            }
        }
        // A tap in an earlier dialog (cancelled, or on another house's list) must not carry over.
        selectedFloorIndex = -1;

        // 创建一个AlertDialog.Builder的对象
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.floorChoice)
                // 第一个参数：弹出框内容所选择的数组
                // 第二个参数： 表示默认选择第几个，不需要可以设置为 -1
                // 第三个参数：相应选择事件的处理
                .setSingleChoiceItems(choiceItemsString, defaultFloorIndex, new DialogInterface.OnClickListener() {
                    // which 表示被选择项在数组中的位置
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedFloorIndex = which;

                    }
                })
                // 确定按钮的信息，相应的事件处理
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //用户不更换楼层就点确定，当前楼层就是默认楼层
                        //若用户选择更换楼层，则更换为用户所选的楼层
                        if (selectedFloorIndex != -1){
                            defaultFloor = choiceItemsString[selectedFloorIndex];
                            defaultFloorIndex = selectedFloorIndex;
                            //若不选择楼层，不做任何改变，若选择则将当前楼层改为所选楼层

                        }else{
                            // With no tap, the preselected entry is read again, so
                            // defaultFloorIndex must be a valid index into the snapshot at this
                            // point.
                            defaultFloor = choiceItemsString[defaultFloorIndex];
                        }

                        textFloorName.setText(getDefaultFloor());

                    }
                })
                // 添加楼层按钮的信息，相应的事件处理
                .setNeutralButton(R.string.addNewFloorBtn, new DialogInterface.OnClickListener() {
                    // The builder's button closes this dialog before the add dialog opens; the new
                    // floor is applied through the add dialog, not through this list.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //弹出一个自定义添加楼层的Dialog
                        showAddNewFloorDialog();
                    }

                })
                // 取消按钮的信息， 若不需要可以传入 null 值
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //defaultFloor不做改变，将textFloorName恢复默认即可
                        Log.e("defaultString", "onClick: " + defaultFloor);

                        // Cancel changes no state and only rewrites the label from defaultFloor.
                        textFloorName.setText(getDefaultFloor());
                    }
                })
                // 表示在这个AlertDialog之外的返回键和触摸都不会关闭它，
                .setCancelable(false)
                .create();
        // getButton returns the buttons only after show() has built the dialog, so the caps
        // changes must follow it.
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
    }

    /**
     * Same flow as showFloorSelectItems, over this instance's roomChoiceItems and the shared
     * defaultRoom and defaultRoomIndex.
     */
    public void showRoomSelectItems(){
        int size = roomChoiceItems.size();
        String[] choiceItemsString = new String[size];

        for (int i = 0 ; i < size ; i++){
            choiceItemsString[i] = roomChoiceItems.get(i);
            //若 default == 遍历的name，记录i 作为Dialog要选择的初始index
            if (choiceItemsString[i].equals(defaultRoom)){
                defaultRoomIndex = i;
            }
        }
        selectedRoomIndex = -1;


        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.room_choice)
                .setSingleChoiceItems(choiceItemsString, defaultRoomIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedRoomIndex = which;
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedRoomIndex != -1){
                            defaultRoom = choiceItemsString[selectedRoomIndex];
                            defaultRoomIndex = selectedRoomIndex;
                        } else {
                            // With no tap, the preselected entry at defaultRoomIndex is read again
                            // from the snapshot.
                            defaultRoom = choiceItemsString[defaultRoomIndex];
                        }
                        textRoomName.setText(getDefaultRoom());
                    }
                })
                .setNeutralButton(R.string.add_new_room, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showAddNewRoomDialog();
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("defaultString", "onClick: " + defaultRoom);
                        textRoomName.setText(getDefaultRoom());
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
    }


}
