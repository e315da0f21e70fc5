/*
 * Static facade for a networked camera: the command methods forward straight to DeviceCommands and
 * return its reply unchanged, while the video methods drive one shared VlcEngine kept in a static
 * field. A play method releases any previous player, creates a fresh engine and starts playback,
 * directly for a file or on a new thread for live view and photo capture. Later pause, play, seek
 * and query calls act on that engine until videoStop releases it and clears the field. The
 * instance only stores a Context; every method is static.
 */
package com.tortetec.nvtkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.tortetec.util.ParseResult;

import java.util.Map;
import java.util.TreeMap;

import org.videolan.libvlc.VideoInterface;
import org.videolan.libvlc.VlcEngine;

public class NVTKitModel {
	/**
	 * Returned as is by getVersion; it is a constant in this class, not read from the device.
	 */
	private static String sdk_version="1.1.7";
	Context mContext;
	
	public static final int MODE_PHOTO=0;
	public static final int  MODE_MOVIE=1;
	public static final int MODE_PLAYBACK=2;
	static String TAG="NVTKitModel";
	
	public NVTKitModel(Context mContext){
		this.mContext=mContext;
	}
	
	
	//版本
	public static String getVersion(){
		return sdk_version;
	}
	
	//HeartBeat
	public static String devHeartBeat(){
		// Returns a fixed literal without sending anything to the device, so the result says
		// nothing about whether the device is reachable.
		return "succuss";
	}
	
	//wifi相关命令封装
	
	public static void netReConnect(){
		DeviceCommands.netReConnect();
	}
	
	//删除最后一个网络
	public static String netRemoveLast(){
		return DeviceCommands.netRemoveLast();

	}
	
	//设置SSID
	public static String netSetSSID(String ssid){
		return DeviceCommands.netSetSSID(ssid);
	}
	
	//设置密码
	public static String netSetPassword(String password){
		return  DeviceCommands.netSetPassword(password);
	}
	
	//发送热点SSID和密码
	public static String send_hotspot_ssid_pwd(String ssid,String password){
		return  DeviceCommands.send_hotspot_ssid_pwd(ssid,password);
	}
	
	//设置接口切换
	public static String set_station_mode(boolean isAP){
		return  DeviceCommands.set_station_mode(isAP);
	}
	
	//设置wifi状态监听器
	public static void setWifiEventListener(Handler handler){
		DeviceCommands.setWifiEventListener(handler);
	}
	
	//命名规则：set：对设备的设置命令    qry:对设备查询命令
	//摄像相关命令封装
	//查询设备相关信息
	public static  Map qryDeviceStatus(){
		 return DeviceCommands.qryDeviceStatus();
	}
	
		//设备切换采集模式 
	public static String changeMode(int mode){
		return DeviceCommands.changeMode(mode);
		
	}
	
		//Take photo
	public static Map takePhoto(){
		return DeviceCommands.takePhoto();
	}
	
		
		//录像
		public static String recordStart(){
		// Start and stop share DeviceCommands.record and differ only in the argument, "1" to start
		// and "0" to stop.
		return DeviceCommands.record("1");
		}
		public static String recordStop(){
		return DeviceCommands.record("0");
		}
		
		//查询SD卡剩余空间
		public static String qryDiskSpace(){
		return DeviceCommands.qryDiskSpace();
		}
		
		//查询录像分辨率列表
		public static ParseResult qryDeviceRecSizeList(){
		return DeviceCommands.qryDeviceRecSizeList();
		
		}

		//查询SD卡状态
		public static String qryCardStatus(){
		return DeviceCommands.qryCardStatus();
		}

		//查询可用录像时间 
		public static String qryRecTime(){
		return DeviceCommands.qryRecTime();
		
		}
		
		// 查询设备SSID
		public static Map qrySSID(){
		return DeviceCommands.qrySSID();
		}

		//查询固件版本
		public static String qryFWVersion(){
		return DeviceCommands.qryFWVersion();
		
		}
		
		//移除设备通过URL
		public static String delFileFromUrl(String url){
		return DeviceCommands.delFileFromUrl(url);
		
		}
		
		//移除设备文件
		public static  String delAllDeviceFile(){
		return DeviceCommands.delAllDeviceFile();
		
		}

		//获取文件列表
		public static  ParseResult getFileList(){
		return DeviceCommands.getFileList();
		
		}

		//获取大图
		public static Bitmap getScreenImageFromURL(String url){
		return DeviceCommands.getScreenImageFromURL(url);
		
		}

		//获取缩略图
		public static Bitmap getThumbnailImageFromURL(String url){
		return DeviceCommands.getThumbnailImageFromURL(url);
		}

		//自定义命令
		public static String customFunctionForCommand(String command){
		return DeviceCommands.customFunctionForCommand(command);
		}

		//设置照片尺寸
		public static String setPhotoSize(String value){
		return DeviceCommands.setPhotoSize(value);
		
		}

		//录像时拍照
		public static String takePictureOnRecord(){
		return DeviceCommands.takePictureOnRecord();
		}

		//设置视频模式WDR
		public static String setMovieWDR(boolean isOpen){
		return DeviceCommands.setMovieWDR(isOpen);
		
		}

		// 设置视频日期和时间戳
		public static String setMovieDTOSD(boolean ison){
		Log.e("xxx", "setMovieDTOSD");
		return DeviceCommands.setMovieDTOSD(ison);
		
		}

		//设置视频模式EV
		public static String setMovieEV(String ev){
		return DeviceCommands.setMovieEV(ev);
		
		}

		//设置循环录像
		public static String setMovieCyclicRec(String number){
		return DeviceCommands.setMovieCyclicRec(number);
		
		}

		//设置G-Sensor灵敏度
		public static String setMovieGSensorSens(String number){
		return DeviceCommands.setMovieGSensorSens(number);
		
		}

		// 设置视频模式录像音频 
		public static String setMovieAudio(boolean ison){
		return DeviceCommands.setMovieAudio(ison);
		
		
		}

		//发现动作探测
		public static String setMovieMotionDet(boolean ison){
		return DeviceCommands.setMovieMotionDet(ison);
		
		}

		//设置录像分辨率
		public static String setMovieRecordSize(String value){
		return DeviceCommands.setMovieRecordSize(value);
		
		}

		//设置连接时录像
		public static String setMovieRecOnConnect(boolean isConnect){
		return DeviceCommands.setMovieRecOnConnect(isConnect);
		
		
		}

		//设置给定模式的时间
		public static String setMovieTime(String hour,String minute,String second){
		return DeviceCommands.setMovieTime(hour,minute,second);
		}

		//设置给定模式的日期
		public static String setMovieDate(String year,String month,String day){

		return DeviceCommands.setMovieDate(year,month,day);
		
		}
		
		//设置关闭时间
		public static String setPowerOffTime(String time){
		return DeviceCommands.setPowerOffTime(time);
		
		
		}

		//TV输出格式
		public static String setTVFormat(String format){
		return DeviceCommands.setTVFormat(format);
		
		}

		//设置设备语言
		public static String setDeviceLanguage(String lan){
		return DeviceCommands.setDeviceLanguage(lan);
		
		}

		//查询菜单/状态/EV等列表
		public static TreeMap qryMenuItemList(){
		return DeviceCommands.qryMenuItemList();
		
		}

		//(硬)保存所有设置 
		public static  String devSaveAllSettings(){
		return DeviceCommands.devSaveAllSettings();
		
		}

		//执行固件更新
		public static String  devExeFWUpdate(){
		return DeviceCommands.devExeFWUpdate();
		
		}

		//查询固件上传地址
		public static String  devQryFWUploadURL(){
		return DeviceCommands.devQryFWUploadURL();
		
		
		}

		//(硬)设备复位
		public static String  devSysReset(){
		return DeviceCommands.devSysReset();
		
		}

		//查询电池状态
		public static String  qryBatteryStatus(){
		return DeviceCommands.qryBatteryStatus();
		
		
		}

		//设备格式化存储器
		public static String devFormatStorage(String storageType){
		return DeviceCommands.devFormatStorage(storageType);
		
		}

		//查询最大录像秒数
		public static String qryMaxRecSec(){
		return DeviceCommands.qryMaxRecSec();
		
		}

		//查询最大拍照数
		public static String qryMaxPhotoNum(){
		return DeviceCommands.qryMaxPhotoNum();
		}

		//查询设备TV输出能力
		public static String qryDeviceCapForTVOut(){
		return DeviceCommands.qryDeviceCapForTVOut();
		
		}

		//根据文件url查询设备文件的细节
		public static String getFileInfoFromUrl(String url){
		return DeviceCommands.getFileInfoFromUrl(url);
		
		}


	
	//视频相关操作接口
	static VlcEngine mVlcEngine=null;
	/**
	 * The engine field is null before the first play call and after videoStop. This check covers
	 * both a missing engine and an engine whose getVLC() returns null, and callers should use it
	 * before the methods below that dereference the engine without checking.
	 */
	public static boolean isVideoEngineNull()
	{
		return (mVlcEngine==null || mVlcEngine.getVLC()==null);
	}
	public static void videoPause()
	{
		// videoPause, videoResumePlay, videoQryisPlaying, videoSetSpeed and videoSetPosition all
		// call mVlcEngine.getVLC() directly, so before any play call or after videoStop they throw
		// NullPointerException.
		mVlcEngine.getVLC().pause();
	}
	public static void videoResumePlay()
	{
		mVlcEngine.getVLC().play();
	}
	public static void videoStop()
	{
		// Releases the player and nulls the field, so the next play call builds a new engine and
		// does not release the old one a second time.
		mVlcEngine.releasePlayer();
		mVlcEngine=null;
			
	}
	public static boolean videoQryisPlaying()
	{
		return mVlcEngine.getVLC().isPlaying();
	}
	public static float videoQryLenth()
	{
		
		// Returns -1 when no engine exists instead of throwing, unlike the pause and play calls;
		// videoQryCurtime follows the same rule.
		if(mVlcEngine!=null)
		{
			return mVlcEngine.getVLC().getLength();
		}
		return -1;
	}
	
	public static float videoQryCurtime()
	{
		if(mVlcEngine!=null)
		{
			return mVlcEngine.getVLC().getTime();
		}
		return -1;
	}
	
	public static void videoPlayForFile(String file,Context context,VideoInterface surface,final Handler handler,SurfaceHolder holder)
	{
		// Releasing first matters because the field is about to be overwritten, after which the
		// previous player could no longer be reached to release it.
		if(mVlcEngine!=null)
		{
			mVlcEngine.releasePlayer();
		}
		mVlcEngine=new VlcEngine(context);
		// The player is created and then the holder's surface is attached, both on the calling
		// thread, unlike the live view and photo capture paths.
		mVlcEngine.createPlayer(file,holder,false,handler);
		mVlcEngine.attachSurface(holder.getSurface(), surface);
	}
		
	public static void videoPlayForLiveView(Context context,VideoInterface surface,final Handler handler,SurfaceHolder holder)
	{
		// The old engine's player is released before the new engine replaces it.
		if(mVlcEngine!=null)
		{
			mVlcEngine.releasePlayer();
		}
		mVlcEngine=new VlcEngine(context);
		// Only the engine is built here; LiveViewRunnable, given the holder, handler and surface,
		// runs on a new thread, and this method returns without waiting for it.
		new Thread(new LiveViewRunnable(holder, handler,surface)).start();
		
	}
	
	public static void videoPlayForPhotoCapture(Context context,VideoInterface surface,final Handler handler,SurfaceHolder holder)
	{
		if(mVlcEngine!=null)
		{
			mVlcEngine.releasePlayer();
		}
		mVlcEngine=new VlcEngine(context);
		// Same pattern as live view, with PhotoCaptureRunnable started on a new thread after any
		// earlier player has been released.
		new Thread(new PhotoCaptureRunnable(holder, handler,surface)).start();
		
	}

	public static void videoSetSpeed(int speed)
	{
		mVlcEngine.getVLC().setRate(speed);
	}
	
	public static void videoSetPosition(long position)
	{
		mVlcEngine.getVLC().setTime(position);
	}
	
	public static void setNetwork_cache(int value){
		// Both network cache accessors are static on VlcEngine, so the value is shared rather than
		// held by mVlcEngine and can be set when no engine exists.
		VlcEngine.setNetwork_cache(value);
	}
	public static int getNetwork_cache(){
		return VlcEngine.getNetwork_cache();
	}
}
