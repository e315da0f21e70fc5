/*
 * Builds the option lists for a device settings menu as pairs of static lists, one holding display
 * labels and one holding the matching index strings at the same positions. Constructing an
 * instance clears most lists under the class lock, fills the self-timer pair with fixed values,
 * and hands a task to a shared thread pool. That task fetches a menu description over HTTP, turns
 * its Item elements into ParseResult objects with parseItems, and copies each item's options into
 * the pair chosen by its Cmd code. If the device returns no items, built-in defaults are used, and
 * three index lists are then sorted numerically with their labels. Readers should hold the
 * ProfileItem.class lock, because the task writes the lists after the constructor has returned.
 */
package com.tortetec.util;

import com.zenvitor.util.LogManager;
import com.zenvitor.util.ThreadPoolProxyFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProfileItem{

	/**
	 * Each label list is paired with its _index list: position k in both describes the same
	 * option, so every add, remove or swap must be applied to both lists of a pair.
	 */
	public static ArrayList<String> list_capturesize = new ArrayList<String>();
	public static ArrayList<String> list_capturesize_index = new ArrayList<String>();
	public static ArrayList<String> list_cyclic_rec = new ArrayList<String>();
	public static ArrayList<String> list_cyclic_rec_index = new ArrayList<String>();
	public static ArrayList<String> list_movie_hdr = new ArrayList<String>();
	public static ArrayList<String> list_movie_hdr_index = new ArrayList<String>();
	public static ArrayList<String> list_movie_ev = new ArrayList<String>();
	public static ArrayList<String> list_movie_ev_index = new ArrayList<String>();
	public static ArrayList<String> list_movie_audio = new ArrayList<String>();
	public static ArrayList<String> list_movie_audio_index = new ArrayList<String>();
	public static ArrayList<String> list_dateimprint = new ArrayList<String>();
	public static ArrayList<String> list_dateimprint_index = new ArrayList<String>();
	public static ArrayList<String> list_movie_gsensor_sens = new ArrayList<String>();
	public static ArrayList<String> list_movie_gsensor_sens_index = new ArrayList<String>();
	public static ArrayList<String> list_set_auto_recording = new ArrayList<String>();
	public static ArrayList<String> list_set_auto_recording_index = new ArrayList<String>();
	public static ArrayList<String> list_auto_power_off = new ArrayList<String>();
	public static ArrayList<String> list_auto_power_off_index = new ArrayList<String>();
	public static ArrayList<String> list_language = new ArrayList<String>();
	public static ArrayList<String> list_language_index = new ArrayList<String>();
	public static ArrayList<String> list_tvformat = new ArrayList<String>();
	public static ArrayList<String> list_tvformat_index = new ArrayList<String>();
	public static ArrayList<String> list_self_time = new ArrayList<String>();
	public static ArrayList<String> list_self_time_index = new ArrayList<String>();
	/**
	 * Unlike the other pairs, the photo-quality and continue-shot lists are not cleared in
	 * get_pofile's first block; duplicates are kept out only by the contains checks, and the
	 * continue-shot pair is cleared when a 9988 item arrives.
	 */
	public static ArrayList<String> list_photo_quality = new ArrayList<String>();
	public static ArrayList<String> list_photo_quality_index = new ArrayList<String>();
	public static ArrayList<String> list_continue_shot = new ArrayList<String>();
	public static ArrayList<String> list_continue_shot_index = new ArrayList<String>();

	String TAG = "ProfileItem";
	
	/**
	 * Returns as soon as the background fetch is queued, so right after construction only the
	 * self-timer pair is filled; device values appear later.
	 */
	public ProfileItem(){
	
	
	    get_pofile();
	}
	
	private void get_pofile(){
		// Clearing and refilling take the same class lock as the background task, so this reset is
		// not interleaved with list writes from a task queued by an earlier instance.
		synchronized (ProfileItem.class) {

		list_capturesize.clear();
		list_capturesize_index.clear();
		list_cyclic_rec.clear();
		list_cyclic_rec_index.clear();
		list_self_time.clear();
		list_self_time_index.clear();
		list_movie_hdr.clear();
		list_movie_hdr_index.clear();
		list_movie_ev.clear();
		list_movie_ev_index.clear();
		list_movie_audio.clear();
		list_movie_audio_index.clear();
		list_dateimprint.clear();
		list_dateimprint_index.clear();
		list_movie_gsensor_sens.clear();
		list_movie_gsensor_sens_index.clear();
		list_set_auto_recording.clear();
		list_set_auto_recording_index.clear();
		list_auto_power_off.clear();
		list_auto_power_off_index.clear();
		list_language.clear();
		list_language_index.clear();
		list_tvformat.clear();
		list_tvformat_index.clear();

		// The self-timer options are fixed here and never come from the device; labels and indexes
		// are added in the same order, so "3 Seconds" pairs with "1".
		list_self_time.add("OFF");
		list_self_time.add("3 Seconds");
		list_self_time.add("5 Seconds");
		list_self_time.add("10 Seconds");
		list_self_time.add("30 Seconds");
		list_self_time.add("60 Seconds");

		list_self_time_index.add("0");
		list_self_time_index.add("1");
		list_self_time_index.add("2");
		list_self_time_index.add("3");
		list_self_time_index.add("4");
		list_self_time_index.add("5");
		}
		// The network request and parsing run on the pool outside the lock; only the list updates
		// below are made while holding it.
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				String json = "";
				try {
					// Asks the device for its menu description with command 3031; the response
					// body is parsed as XML by parseItems.
					String str = new WXClient().requestGet(Util.url()+"?custom=1&cmd=3031&str=11223344","application/json");
					json = str;
					LogManager.e("","JSON = "+ json);

				} catch (Exception e) {
					// A failed request leaves json at its initial value and parsing still runs;
					// when the text is not well-formed XML, parseItems returns null and the null
					// check below skips every update.
					e.printStackTrace();
					LogManager.e("","JSON Exception = "+ e.getMessage());
				}
				List<ParseResult> items = null;
				items = parseItems(json);

				synchronized (ProfileItem.class) {
				ParseResult itemObj = null;

				// A null result skips both the device values and the fallback defaults, leaving
				// the lists as get_pofile cleared them.
				if (null != items) {
					for (int i = 0; i < items.size(); i++) {
						itemObj = items.get(i);
						// The map's keys are the Index texts and its values the Id texts; it is a
						// HashMap, so options arrive in no defined order, which is why some index
						// lists are sorted afterwards.
						Iterator iterator = itemObj.getDeviceStatusMap().entrySet().iterator();
						// The Cmd code selects which pair receives the options, and unmatched
						// codes are ignored. For example, a 2003 item with Index 1 and Id "3
						// Minutes" adds "3 Minutes" to list_cyclic_rec and "1" to
						// list_cyclic_rec_index.
						switch (itemObj.getCmd()) {
							case "1002":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									// Label and index are checked for duplicates independently, so
									// a label already present with a new index adds only the
									// index.
									if (!list_capturesize.contains(item.getValue())) {
										list_capturesize.add((String) item.getValue());
									}
									if (!list_capturesize_index.contains(item.getKey())) {
										list_capturesize_index.add((String) item.getKey());
									}
								}
								break;
							case "2003":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_cyclic_rec.contains(item.getValue())) {
										list_cyclic_rec.add((String) item.getValue());
									}
									if (!list_cyclic_rec_index.contains(item.getKey())) {
										list_cyclic_rec_index.add((String) item.getKey());
									}
								}
								break;
							case "2004":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_movie_hdr.contains(item.getValue())) {
										list_movie_hdr.add((String) item.getValue());
									}
									if (!list_movie_hdr_index.contains(item.getKey())) {
										list_movie_hdr_index.add((String) item.getKey());
									}
								}
								break;
							case "2005":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_movie_ev.contains(item.getValue())) {
										list_movie_ev.add((String) item.getValue());
									}
									if (!list_movie_ev_index.contains(item.getKey())) {
										list_movie_ev_index.add((String) item.getKey());
									}
								}
								break;
							case "2007":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_movie_audio.contains(item.getValue())) {
										list_movie_audio.add((String) item.getValue());
									}
									if (!list_movie_audio_index.contains(item.getKey())) {
										list_movie_audio_index.add((String) item.getKey());
									}
								}
								break;
							case "2008":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_dateimprint.contains(item.getValue())) {
										list_dateimprint.add((String) item.getValue());
									}
									if (!list_dateimprint_index.contains(item.getKey())) {
										list_dateimprint_index.add((String) item.getKey());
									}
								}
								break;
							case "2011":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_movie_gsensor_sens.contains(item.getValue())) {
										list_movie_gsensor_sens.add((String) item.getValue());
									}
									if (!list_movie_gsensor_sens_index.contains(item.getKey())) {
										list_movie_gsensor_sens_index.add((String) item.getKey());
									}
								}
								break;
							case "2012":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_set_auto_recording.contains(item.getValue())) {
										list_set_auto_recording.add((String) item.getValue());
									}
									if (!list_set_auto_recording_index.contains(item.getKey())) {
										list_set_auto_recording_index.add((String) item.getKey());
									}
								}
								break;
							case "3007":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_auto_power_off.contains(item.getValue())) {
										list_auto_power_off.add((String) item.getValue());
									}
									if (!list_auto_power_off_index.contains(item.getKey())) {
										list_auto_power_off_index.add((String) item.getKey());
									}
								}
								break;
							case "3008":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_language.contains(item.getValue())) {
										list_language.add((String) item.getValue());
									}
									if (!list_language_index.contains(item.getKey())) {
										list_language_index.add((String) item.getKey());
									}
								}
								break;
							case "3009":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_tvformat.contains(item.getValue())) {
										list_tvformat.add((String) item.getValue());
									}
									if (!list_tvformat_index.contains(item.getKey())) {
										list_tvformat_index.add((String) item.getKey());
									}
								}
								break;
							case "9987":
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_photo_quality.contains(item.getValue())) {
										list_photo_quality.add((String) item.getValue());
									}
									if (!list_photo_quality_index.contains(item.getKey())) {
										list_photo_quality_index.add((String) item.getKey());
									}
								}
								break;
							case "9988":
								// This pair is reset for each 9988 item, so only the options of
								// the last such item remain.
								list_continue_shot.clear();
								list_continue_shot_index.clear();
								while (iterator.hasNext()) {
									Map.Entry item = (Map.Entry) iterator.next();
									if (!list_continue_shot.contains(item.getValue())) {
										// Values other than "OFF" get a "P" suffix, so Id "5" is
										// stored as "5P" while "OFF" is kept as is.
										if (((String) item.getValue()).equals("OFF")) {
											list_continue_shot.add((String) item.getValue());
										} else {
											list_continue_shot.add(item.getValue() + "P");
										}
									}
									if (!list_continue_shot_index.contains(item.getKey())) {
										list_continue_shot_index.add((String) item.getKey());
									}
								}
								break;
						}
					}

					// No items from the device: fall back to default option lists
					if(items.size() == 0){
						// Defaults fill only the capture size, cyclic recording, HDR, EV, audio,
						// auto power-off and TV format pairs; the other device-driven pairs stay
						// empty.
						list_capturesize.add("16M 4608x3456");
						list_capturesize_index.add("0");
						list_capturesize.add("14M 4320x3240");
						list_capturesize_index.add("1");
						list_capturesize.add("12M 4032x3024");
						list_capturesize_index.add("2");
						list_capturesize.add("10M 3648x2736");
						list_capturesize_index.add("3");
						list_capturesize.add("8M 3264x2448");
						list_capturesize_index.add("4");
						list_capturesize.add("5M 2592x1944");
						list_capturesize_index.add("5");
						list_capturesize.add("3M 2048x1536");
						list_capturesize_index.add("6");
						list_capturesize.add("VGA 640x480");
						list_capturesize_index.add("7");

						list_cyclic_rec.add("off");
						list_cyclic_rec_index.add("0");
						list_cyclic_rec.add("3 Minutes");
						list_cyclic_rec_index.add("1");
						list_cyclic_rec.add("5 Minutes");
						list_cyclic_rec_index.add("2");
						list_cyclic_rec.add("10 Minutes");
						list_cyclic_rec_index.add("3");

						list_movie_hdr.add("off");
						list_movie_hdr_index.add("0");
						list_movie_hdr.add("on");
						list_movie_hdr_index.add("1");
						// EV steps run from +2.0 down to -2.0 in thirds, indexed by array
						// position: "+2.0" gets "0", "+0.0" gets "6" and "-2.0" gets "12".
						String tmp[] = {"+2.0","+5/3" , "+4/3", "+1.0" , "+2/3" , "+1/3" , "+0.0" , "-1/3" , "-2/3" , "-1.0" , "-4/3" , "-5/3" , "-2.0"};

						for (int i = 0; i < tmp.length; i++) {
							list_movie_ev.add(tmp[i]);
							list_movie_ev_index.add(""+i);
						}

						list_movie_audio.add("off");
						list_movie_audio_index.add("0");
						list_movie_audio.add("on");
						list_movie_audio_index.add("1");
						// Auto power-off defaults are indexed 0 to 5 in array order, so "off" is
						// "0" and "10 Minutes" is "5".
						String value[] = {"off","1 Minutes", "2 Minutes", "3 Minutes", "5 Minutes", "10 Minutes"};

						for (int i = 0; i < value.length; i++) {
							list_auto_power_off.add(value[i]);
							list_auto_power_off_index.add("" + i);
						}
						list_tvformat.add("NTSC");
						list_tvformat_index.add("0");
						list_tvformat.add("PAL");
						list_tvformat_index.add("1");
					}
					// Sort each index list numerically, moving the matching value along with it
					int p = 0;
					// For each i, any later j holding a smaller index is swapped into position i,
					// so position i ends with the smallest remaining value. Every index string
					// must parse as an int, or Integer.valueOf throws NumberFormatException and
					// the task ends with the lock released.
					for (int i = 0; i < list_capturesize_index.size(); i++) {
						p = i + 1;
						for (int j = p; j < list_capturesize_index.size(); j++) {
							if (Integer.valueOf(list_capturesize_index.get(i)) > Integer.valueOf(list_capturesize_index.get(j))) {
								// The remove-then-add steps swap positions i and j: after
								// remove(i) the old element j sits at j-1, and after re-inserting
								// at i it is back at j. Example: ["2","0"] with i=0, j=1 becomes
								// ["0"], ["0","0"], ["0"], then ["0","2"].
								String tmp = list_capturesize_index.get(i);
								list_capturesize_index.remove(i);
								list_capturesize_index.add(i, list_capturesize_index.get(j - 1));
								list_capturesize_index.remove(j);
								list_capturesize_index.add(j, tmp);

								// The label list gets the identical swap, keeping each label
								// aligned with its index.
								String tmp1 = list_capturesize.get(i);
								list_capturesize.remove(i);
								list_capturesize.add(i, list_capturesize.get(j - 1));
								list_capturesize.remove(j);
								list_capturesize.add(j, tmp1);
							}
						}
					}
					// Same swap sort for cyclic recording; pairs other than these three keep the
					// map's iteration order.
					for (int i = 0; i < list_cyclic_rec_index.size(); i++) {
						p = i + 1;
						for (int j = p; j < list_cyclic_rec_index.size(); j++) {
							if (Integer.valueOf(list_cyclic_rec_index.get(i)) > Integer.valueOf(list_cyclic_rec_index.get(j))) {
								String tmp = list_cyclic_rec_index.get(i);
								list_cyclic_rec_index.remove(i);
								list_cyclic_rec_index.add(i, list_cyclic_rec_index.get(j - 1));
								list_cyclic_rec_index.remove(j);
								list_cyclic_rec_index.add(j, tmp);

								String tmp1 = list_cyclic_rec.get(i);
								list_cyclic_rec.remove(i);
								list_cyclic_rec.add(i, list_cyclic_rec.get(j - 1));
								list_cyclic_rec.remove(j);
								list_cyclic_rec.add(j, tmp1);
							}
						}
					}
					// Same sort for auto power-off; the fallback defaults are already in order, so
					// only device values get reordered here.
					for (int i = 0; i < list_auto_power_off_index.size(); i++) {
						p = i + 1;
						for (int j = p; j < list_auto_power_off_index.size(); j++) {
							if (Integer.valueOf(list_auto_power_off_index.get(i)) > Integer.valueOf(list_auto_power_off_index.get(j))) {
								String tmp = list_auto_power_off_index.get(i);
								list_auto_power_off_index.remove(i);
								list_auto_power_off_index.add(i, list_auto_power_off_index.get(j - 1));
								list_auto_power_off_index.remove(j);
								list_auto_power_off_index.add(j, tmp);

								String tmp1 = list_auto_power_off.get(i);
								list_auto_power_off.remove(i);
								list_auto_power_off.add(i, list_auto_power_off.get(j - 1));
								list_auto_power_off.remove(j);
								list_auto_power_off.add(j, tmp1);
							}
						}
					}
				}





				}
			}
		});


	}

	/**
	 * Converts the menu XML into ParseResult objects, one per Item element in document order, each
	 * with its Cmd and Name text and, when the item contains a MenuList, a map from Index to Id.
	 * Returns null for null input or on an encoding, SAX or I/O failure.
	 */
	protected static List<ParseResult> parseItems(String str) {
		List<ParseResult> list = new ArrayList<ParseResult>();
		if (str == null)
			return null;
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities from the device's XML
			try {
				// A parser that rejects these features throws ParserConfigurationException, which
				// is swallowed so parsing continues with the factory defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder bulider = factory.newDocumentBuilder();
			StringReader sr = new StringReader(str);
			InputSource is = new InputSource(sr);
			doc = bulider.parse(is);
			// getElementsByTagName searches all descendants, so nested Item elements are returned
			// as well.
			NodeList items = doc.getElementsByTagName("Item");
			int itemNum = items.getLength();
			if (itemNum > 0) {
				for (int i = 0; i < itemNum; i++) {
					ParseResult result = new ParseResult();
					Node itemNode = (Node) items.item(i);
					LogManager.e("","localNode.getNodeType() = " + itemNode.getNodeType());
					// The cast holds because getElementsByTagName returns only element nodes.
					Element node = (Element)itemNode;
					NodeList Cmds =  node.getElementsByTagName("Cmd");
					NodeList names =  node.getElementsByTagName("Name");
					// item(0) takes the first matching descendant; an Item without Cmd or Name
					// yields null here, and the resulting NullPointerException is not caught by
					// this method.
					String cmd = Cmds.item(0).getTextContent();
					String name = names.item(0).getTextContent();
					result.setCmd(cmd);
					result.setName(name);
					// 有菜单列表时读取选项 (Index -> Id)
					NodeList menuList = node.getElementsByTagName("MenuList");
					if (menuList.getLength() > 0) {
						Map<String, String> deviceStatusMap = new HashMap<String, String>();
						NodeList option = node.getElementsByTagName("Option");
						NodeList index = node.getElementsByTagName("Index");
						NodeList id = node.getElementsByTagName("Id");
						// Index and Id nodes are paired by position while the loop runs over the
						// Option count, so the j-th Index maps to the j-th Id; a repeated Index
						// keeps the last Id.
						for (int j = 0; j < option.getLength(); j++) {
							String Index = index.item(j).getTextContent();
							String Id = id.item(j).getTextContent();
							deviceStatusMap.put(Index, Id);
						}
						// Items without a MenuList never have setDeviceStatusMap called.
						result.setDeviceStatusMap(deviceStatusMap);
					}
					list.add(result);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ParserConfigurationException e) {
			// A failure from newDocumentBuilder is only printed, so the method returns the list
			// built so far, which is still empty at that point.
			e.printStackTrace();
		}
		return list;
	}

	public ArrayList<String> get_auto_power_off_list() {

		return null;
	}

}
