/*
 * Holds the app's lamp state in static lists shared by every caller. allLamps comes from the
 * database through DbInstance, and incoming lamp status bytes update it or add to scannedLamps.
 * The class groups lamps by room and outer group, and builds default rooms and scenes. Lookups and
 * status updates only see lamps after loadLamps has filled allLamps. resetLamps empties the lists
 * and releases DbInstance, so the next database call opens a fresh DbUtils.
 */
package com.zalderix.multylamp.core;

import android.content.Context;
import android.util.Log;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.util.DebugLog;
import com.zalderix.multylamp.entity.InnerGroup;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.service.DataService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class LampManager {
	/**
	 * Only cleared here, by resetLamps.
	 */
	public static List<InnerGroup> innerGroups = new ArrayList<InnerGroup>();
	/**
	 * Lamps known from the database. Status reports update these entries in place.
	 */
	public static List<Lamp> allLamps = new ArrayList<Lamp>();
	/**
	 * Lamps that reported a status but match no entry in allLamps, keyed by mac plus lampId.
	 */
	public static List<Lamp> scannedLamps = new ArrayList<Lamp>();
	public static boolean groupControlling = false;
	public static boolean nightMode;
	/**
	 * Cleared with the other lists in resetLamps.
	 */
	public static List<Lamp> selectedLamps = new ArrayList<Lamp>();
	
	 // Icons of the default scenes: read, coffee, romantic, sky, dinner, sleep
	 static int[] sceneIcons = new int[]{
    	 R.drawable.scene_read,
    	 R.drawable.scene_cofee,
    	 R.drawable.scene_romantic,
    	 R.drawable.scene_sky,
    	 R.drawable.scene_dinner,
    	 R.drawable.scene_sleep};
	 
	 // {r, g, b, lightness} of each default scene
	 static int[][] sceneDefaultColors=new int[][]{
		 {255,255,136,150},
		 {96,56,17,100},
		 {207,0,112,80},
		 {0,0,255,200},
		 {255,0,0,200},
		 {240,69,9,20},
	 };
	 

	
	// Smallest name from 1 to 50 that no known or scanned lamp uses
	public static int nextLampId(){		
		List<Lamp> lamps=new ArrayList<Lamp>();
		lamps.addAll(allLamps);
		lamps.addAll(scannedLamps);
		
		// The inner loop returns i only when it reaches the last lamp without meeting intName i.
		// For names {1,2}: i=1 and i=2 each stop on a match, and i=3 passes both lamps and is
		// returned.
		for(int i=1;i<=50;i++){
			for(int j=0;j<lamps.size()&&lamps.get(j).getIntName()!=i;j++){
				if(j==lamps.size()-1)
					return i;
			}
		}
			
		
		// Reached when there are no lamps at all, or when every name from 1 to 50 is taken.
		return 1;
		
	}
	
	/**
	 * Linear search over allLamps only, so lamps that are only in scannedLamps are never found.
	 * Returns the first lamp matching both mac and lampId, or null.
	 */
	public static Lamp findLamp(int lampId,String mac){
		Lamp lamp = null;
		for(int i=0;i<allLamps.size();i++){
			if(allLamps.get(i).getMac().equals(mac )&&allLamps.get(i).getLampId()==lampId)
				{
				lamp=allLamps.get(i);
				break;
				}
				
		}
		
		return lamp;
	}
	
	/**
	 * Collects the lamps of allLamps that are in both this room and this outer group. The returned
	 * group holds those same Lamp objects, not copies.
	 */
	public static OuterGroup buildOuterGroup(int roomId,int outerGroupId ){
		List<Lamp> lamps = allLamps;
		OuterGroup outerGroup=new OuterGroup();
		outerGroup.setId(outerGroupId);
		List<Lamp>groupLamps=new ArrayList<Lamp>();
		outerGroup.setLamps(groupLamps);
		for(int i=0;i<lamps.size();i++){
			if((lamps.get(i).getOuterGroupId()==outerGroupId)&&lamps.get(i).getRoomId()==roomId)
				groupLamps.add(lamps.get(i));	
		}
		
		// An empty group takes its default name from GROUP_NAMES, so outerGroupId must be a valid
		// index into it. Otherwise the group takes the name stored on its first lamp.
		if(groupLamps.size()==0)
			outerGroup.setName(DataService.GROUP_NAMES[outerGroupId]);
		else
			outerGroup.setName(groupLamps.get(0).getOuterGroupName());
		return  outerGroup;
	}
	
	/**
	 * Returns a new list, so callers can change it without touching allLamps; the Lamp objects in
	 * it are shared.
	 */
	public static List<Lamp> getLampsByRoom(int roomId){
		List<Lamp> lamps=new ArrayList<Lamp>();
		for(int i=0;i<allLamps.size();i++){
			if(allLamps.get(i).getRoomId()==roomId)
				lamps.add(allLamps.get(i));
		}
		return lamps;
	}
	
	public static void loadLamps(Context context){
		DbUtils db=DbInstance.getInstance().getDbUtils(context); 
		try {
			List<Lamp> tempList=db.b(Lamp.class);
			// allLamps is replaced only by a non-null, non-empty result. Otherwise the lamps
			// already in memory are kept, and on a DbException nothing changes.
			if(tempList!=null&&tempList.size()>0)
			allLamps=tempList;
			// Whatever was stored, a lamp is connected only once its status arrives.
			for(Lamp lamp:allLamps)
				lamp.setConnected(false);
			
			Log.i("", "getLampsFromDB allLamps.size:"+allLamps.size());
			
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds six scenes for one room, one per name, in the order of sceneIcons and
	 * sceneDefaultColors, and passes them to db.b. Scene i points to images defaultScene{i} and
	 * defaultScene{i+12}. For example, i=2 (Romantic) uses defaultScene2, defaultScene14 and color
	 * 207,0,112 with lightness 80.
	 */
	public static void createDefaultScenes(Context context,Room room){
		String[] defaultScenes=new String[]{
				context.getString(R.string.Read),
				context.getString(R.string.Coffee),
				context.getString(R.string.Romantic),
				context.getString(R.string.Sky),
				context.getString(R.string.Dinner),
				context.getString(R.string.Sleep)};
		
		DbUtils db=DbInstance.getInstance().getDbUtils(context);
		
		List<Scene> newScenes=new ArrayList<Scene>();
		for(int i=0;i<defaultScenes.length;i++){
			Scene scene=new Scene();
			scene.setRoomId(room.getId());
			scene.setMyOrder(i);
			scene.setName(defaultScenes[i]);
			scene.setStringPath(DebugLog.getStoragePath(context)+"/defaultScene"+i);
			scene.setStringBitPicPath(DebugLog.getStoragePath(context)+"/defaultScene"+(i+12));
			scene.setDefaultR(sceneDefaultColors[i][0]);
			scene.setDefaultG(sceneDefaultColors[i][1]);
			scene.setDefaultB(sceneDefaultColors[i][2]);
			scene.setDefaultLightness(sceneDefaultColors[i][3]);
			newScenes.add(scene);
		}
		
		try {
			// A failure is only printed; the caller is not told.
			db.b(newScenes);
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void updateLightness(String mac,int lampId,byte[] data){
		Lamp lamp = findLamp(lampId, mac);
		// Ignored if no known lamp matches mac and lampId; the byte is masked so 0xC8 gives 200,
		// not -56.
		if(lamp!=null)
		lamp.setLightness(data[0]&0xff);
	}
	
	// Applies a status report to the known lamp, or adds the lamp to scannedLamps if it is new
	public static void handleLampStatus(String ip,String mac,int lampId,byte[] data){
		 // Bytes used: 0 on/off, 1 lightness, 5 mode, 6 type, and optionally 7 product type, 8
		 // second lightness and 9 music mode. Fewer than 7 bytes throws.
		 Lamp lamp=new Lamp();

         lamp.setConnected(true);
         // A newly seen lamp starts in room 0, outer group 0 and inner group 0, named after
         // GROUP_NAMES[0].
         lamp.setRoomId(0);
         lamp.setOuterGroupId(0);
         lamp.setGroupId(0);

         lamp.setOuterGroupName(DataService.GROUP_NAMES[0]);
         lamp.setIp(ip);
         lamp.setMac(mac);
         // Masking keeps the id in 0–255. A byte value of -56 passed in becomes 200, matching how
         // lamps are compared below.
         lamp.setLampId(lampId&0xff);
         // Only 0x01 and 0x11 count as on. Any other value, such as 0x10, is off.
         lamp.setOn((data[0]&0xff)==1||(data[0]&0xff)==0x11);
         lamp.setLightness(data[1]&0xff);
         
         lamp.setModeId(data[5]&0xff);
         lamp.setType(data[6]&0xff);
         
         boolean found=false;
         // Every matching entry is updated (there is no break), but only with the fields from
         // bytes 0–6. The optional bytes below are set only on the new Lamp object.
         for(int i=0;i<allLamps.size();i++){
         	if(allLamps.get(i).getMac().equals(lamp.getMac()) &&allLamps.get(i).getLampId()==lamp.getLampId()){
         		allLamps.get(i).setIp(ip);
         		allLamps.get(i).setConnected(true);
         		allLamps.get(i).setOn(lamp.isOn());
         		allLamps.get(i).setLightness(lamp.getLightness());	
         		allLamps.get(i).setModeId(lamp.getModeId());
         		
         		allLamps.get(i).setType(lamp.getType());
         		
         		
         		found=true;
         	}
         }
         
         // Product type and hasMusic are set only for values 1 and 2. Other values keep the Lamp
         // defaults.
         if(data.length>=8){
        	 if((data[7]&0xff)==1){
        		 lamp.setProductType(1);
        		 lamp.setHasMusic(true);
        	 } else if((data[7]&0xff)==2){
        		 lamp.setProductType(2);
        		 lamp.setHasMusic(true);
        	 } 
         }
         
		  //双色
         if(data.length>=9){
        	 lamp.setLightness_d(data[8]&0xff);
         }
         
		  if(data.length>=10){
			  // Any non-zero byte turns music mode on.
			  lamp.setMusicMode((data[9]&0xff)==0?false:true);
        	 
		  }
         
         // The new lamp is added to scannedLamps only once per mac and lampId. Later reports for
         // an already scanned lamp do not change its stored fields.
         if(!found){
        	boolean exist=false;
         	for(int i=0;i<scannedLamps.size();i++){
         		if(scannedLamps.get(i).getMac().equals(lamp.getMac()) && scannedLamps.get(i).getLampId()==lamp.getLampId() ){
         			exist=true;
         			break;
         		}
         			
         	}
         	if(!exist)
         	scannedLamps.add(lamp);
         }
         	
	}

	/**
	 * Matches device names by prefix, except Afjhde, which must match exactly. Null is not a lamp
	 * name.
	 */
	public static boolean isLampName(String name){
		if(name==null) return false;
		return (name.startsWith("ELK_BLE")||name.startsWith("Jellyfish")||name.equals("Afjhde")||name.startsWith("CLASS")||name.startsWith("SPOT"));
	}
	
	/**
	 * Tries each index of GROUP_NAMES as an outer group id and keeps only groups that have lamps
	 * in this room, so a room with no lamps gives an empty list.
	 */
	public static List<OuterGroup> getOuterGroups(int roomId){
		List<Lamp> lamps = allLamps;
		List<OuterGroup> outerGroups=new ArrayList<OuterGroup>();
		for(int i=0;i<DataService.GROUP_NAMES.length;i++){
			OuterGroup outerGroup=new OuterGroup();
			outerGroup.setId(i);
			List<Lamp>groupLamps=new ArrayList<Lamp>();
			outerGroup.setLamps(groupLamps);
			for(int j=0;j<lamps.size();j++){
				if((lamps.get(j).getOuterGroupId()==i)&&lamps.get(j).getRoomId()==roomId)
					groupLamps.add(lamps.get(j));
				
			}
			
			// The name set on an empty group is never seen, because that group is not added to the
			// result.
			if(groupLamps.size()==0)
				outerGroup.setName(DataService.GROUP_NAMES[i]);
			else{
				outerGroup.setName(groupLamps.get(0).getOuterGroupName());
				outerGroups.add(outerGroup);
			}
		}
		
		return outerGroups;
	}
	
	/**
	 * Passes the whole in-memory list to db.a. Errors are only printed.
	 */
	public static void saveLamps(Context context){
		DbUtils db=DbInstance.getInstance().getDbUtils(context);
		try {
			db.a(allLamps);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static void updateDualLightness(String mac,int lampId,byte[] data){
		Lamp lamp = findLamp(lampId, mac);
		// data[0] is read before the lamp lookup, so an empty array throws even when no lamp
		// matches.
		Log.i("", "收到双色亮度:"+(data[0]&0xff));
		if(lamp==null)
			return;
		Log.i("", "lamp.mac:"+lamp.getMac());
		lamp.setLightness_d(data[0]&0xff);
	}
	
	public static void resetLamps(Context context){	
		// The table is rewritten from memory before the lists are cleared, so the current lamps
		// are kept on disk; a second call, with the lists already cleared, leaves them there.
		if(!allLamps.isEmpty())
		LampManager.rewriteLampTable(context);
		DbUtils db=DbInstance.getInstance().getDbUtils(context);
		
		try {
			Log.i("", "prepare");
			// Sets connected to 0 on every stored lamp row, whether or not it was rewritten just
			// above.
			db.a("UPDATE Lamp SET connected = 0 ;");
			Log.i("", "updated");
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		innerGroups.clear();
		allLamps.clear();
		scannedLamps.clear();
		selectedLamps.clear();
		// Must come after the database calls above; the next getDbUtils then builds a new DbUtils.
		DbInstance.release();
	}
	
	public static void rewriteLampTable(Context context){
		DbUtils db=DbInstance.getInstance().getDbUtils(context);
		try {
			// Separate try blocks: if this call fails, the db.b call below is still attempted with
			// allLamps.
			db.a(Lamp.class);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		
		try {
			db.b(allLamps);
			Log.i("", "save success!");
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Six rooms with pictures defaultScene8, 9, 10, 19, 20 and 21. No ids are set here and nothing
	 * is saved.
	 */
	public static List<Room> createDefaultRooms(Context context){
		List<Room> rooms=new ArrayList<Room>();
		Room room=new Room();
		room.setName(context.getString(R.string.SittingRoom));
		room.setPicPath(DebugLog.getStoragePath(context)+"/defaultScene8");
		rooms.add(room);
		
		room=new Room();
		room.setName(context.getString(R.string.BedRoom));
		room.setPicPath(DebugLog.getStoragePath(context)+"/defaultScene9");
		rooms.add(room);
		
		room=new Room();
		room.setName(context.getString(R.string.ReadingRoom));
		room.setPicPath(DebugLog.getStoragePath(context)+"/defaultScene10");
		rooms.add(room);
		
		room=new Room();
		room.setName(context.getString(R.string.EatingRoom));
		room.setPicPath(DebugLog.getStoragePath(context)+"/defaultScene19");
		rooms.add(room);
		
		room=new Room();
		room.setName(context.getString(R.string.KitchenRoom));
		room.setPicPath(DebugLog.getStoragePath(context)+"/defaultScene20");
		rooms.add(room);
		
		room=new Room();
		room.setName(context.getString(R.string.WashingRoom));
		room.setPicPath(DebugLog.getStoragePath(context)+"/defaultScene21");
		rooms.add(room);
		return rooms;
	}
	
	/**
	 * Builds six scenes for each stored room and for one extra room with id 0, using the same
	 * paths and colors as createDefaultScenes. With 2 stored rooms this gives 3 × 6 = 18 scenes.
	 * They are returned, not saved.
	 */
	public static List<Scene> buildDefaultScenes(Context context){
		String[] defaultScenes=new String[]{
				context.getString(R.string.Read),
				context.getString(R.string.Coffee),
				context.getString(R.string.Romantic),
				context.getString(R.string.Sky),
				context.getString(R.string.Dinner),
				context.getString(R.string.Sleep)};
		
		DbUtils db=DbInstance.getInstance().getDbUtils(context); 
		List<Room>rooms=new ArrayList<Room>();
		try {
			rooms = db.b(Room.class);
			// If the query fails, rooms stays empty and only room 0 below gets scenes.
			Log.i("", "room.size:"+rooms.size());
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		// Id 0 is the room that handleLampStatus gives to newly reported lamps, so those lamps
		// also get default scenes.
		Room room2=new Room();
		room2.setPicPath(DebugLog.getStoragePath(context)+"/defaultScene22");
		room2.setName("");
		room2.setId(0);
		rooms.add(room2);
		
		List<Scene> scenes=new ArrayList<Scene>();
		
		
		for(int j=0;j<rooms.size();j++){
			for(int i=0;i<defaultScenes.length;i++){
				Scene scene=new Scene();
				scene.setRoomId(rooms.get(j).getId());
				scene.setMyOrder(i);
				scene.setName(defaultScenes[i]);
				scene.setStringPath(DebugLog.getStoragePath(context)+"/defaultScene"+i);
				scene.setStringBitPicPath(DebugLog.getStoragePath(context)+"/defaultScene"+(i+12));
				
				scene.setDefaultR(sceneDefaultColors[i][0]);
				scene.setDefaultG(sceneDefaultColors[i][1]);
				scene.setDefaultB(sceneDefaultColors[i][2]);
				scene.setDefaultLightness(sceneDefaultColors[i][3]);
				scenes.add(scene);
			}
		}
		return scenes;
	}
}
