/*
 * Sends GET commands through WXClient and turns the XML replies into ParseResult,
 * PhotoResultEntuty, lists or a map. Each parser has no state of its own and builds a fresh DOM
 * parser that uses a shared resolver mapping external entities to empty input. It then reads the
 * text of elements found by tag name anywhere in the document. A null input to the qry methods
 * gives null, and a SAX or I/O failure is printed and gives null. A required tag that is missing
 * makes item(...) return null, so getTextContent throws a NullPointerException that these catch
 * blocks do not handle and that reaches the caller.
 */
package com.welrira.entity;

import com.zenvitor.util.LogManager;
import com.tortetec.util.FileItem;
import com.tortetec.util.ParseRecSizeResult;
import com.tortetec.util.ParseResult;
import com.tortetec.util.WXClient;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static, so parsers may be called in any order and on any thread without shared
 * mutable state.
 */
public class SendCmdParseEntity {

	// Resolves every external entity to empty content so parsing never loads external resources
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// A new reader is built per call because a StringReader can be read only once.
			return new InputSource(new StringReader(""));
		}
	};
	
	/**
	 * Returns the raw reply text. On any exception it logs the message and returns the initial
	 * empty string rather than null, so a failed request passed to a qry method ends in a
	 * SAXException and a null result.
	 */
	public static String sendCommand(String url, int type_cmd) {
		String tt = "";
		try {
			WXClient wxc = new WXClient();
			tt = wxc.requestGet(url,"application/json");
			LogManager.e("", "JSON = " + tt);
		} catch (Exception e2) {
			e2.printStackTrace();
			LogManager.e("", "JSON Exception = " + e2.getMessage());
		}
		return tt;
	}

	/**
	 * Reads only the first Cmd and Status. For example,
	 * <Function><Cmd>3001</Cmd><Status>0</Status></Function> gives cmd "3001" and status "0", and
	 * any later Cmd or Status is ignored.
	 */
	public static ParseResult qryResult(String xmlStr) {

		ParseResult result = new ParseResult();
		if (xmlStr == null) {
			return null;
		}
		try {
			// A default factory is neither namespace-aware nor validating, so tags are matched by
			// their literal, case-sensitive names.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// Must be set before parse, or external entity declarations would be resolved the
			// default way.
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);

			// getElementsByTagName searches every depth in document order, so the first Cmd
			// anywhere wins, even if it is nested.
			result.setCmd(localDocument.getElementsByTagName("Cmd").item(0)
					.getTextContent());
			result.setStatus(localDocument.getElementsByTagName("Status").item(0)
					.getTextContent());

		
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e2) {
			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same as qryResult, but a Value element is also required. Cmd 3001, Status 0 and Value 2 give
	 * the three strings "3001", "0" and "2".
	 */
	public static ParseResult qryResultValue(String xmlStr) {

		ParseResult result = new ParseResult();
		if (xmlStr == null) {
			return null;
		}
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);

			result.setCmd(localDocument.getElementsByTagName("Cmd").item(0)
					.getTextContent());
			result.setStatus(localDocument.getElementsByTagName("Status").item(0)
					.getTextContent());
			result.setValue(localDocument.getElementsByTagName("Value").item(0)
					.getTextContent());

		
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e2) {
			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		return result;
	}
	
	
	
	// Without any <Item> entries a default list of record sizes is returned
	public static List<ParseRecSizeResult> qryRecSizeListResult(String xmlStr) {

		// The list is created before the null check, but a null input still returns null rather
		// than an empty list.
		List<ParseRecSizeResult> result = new ArrayList<ParseRecSizeResult>();
		if (xmlStr == null) {
			return null;
		}
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);
			
			// The NodeList holds only elements, so the cast to Element below always succeeds.
			NodeList paramNodeList = localDocument.getElementsByTagName("Item");
			if (paramNodeList.getLength() > 0) {
				for (int i = 0; i < paramNodeList.getLength(); i++) {
					ParseRecSizeResult prec = new ParseRecSizeResult();
					Node fileListNode = paramNodeList.item(i);
					LogManager.e("", "localNode.getNodeType() = " + fileListNode.getNodeType());
					Element localElement = (Element) fileListNode;
					
 					// Name is optional and becomes "" when absent, while Index, Size, FrameRate
 					// and Type are required and throw when missing.
 					NodeList namelist = localElement.getElementsByTagName("Name");
					if (namelist != null && namelist.getLength() > 0) {
						prec.setName(localElement.getElementsByTagName("Name").item(0).getTextContent());
					} else {
						prec.setName("");
					}

					prec.setIndex(localElement.getElementsByTagName("Index").item(0).getTextContent());		
					prec.setSize(localElement.getElementsByTagName("Size").item(0).getTextContent());				
					prec.setFramRate(localElement.getElementsByTagName("FrameRate").item(0).getTextContent());				
					// Each tag is taken from the first matching descendant of this Item.
					prec.setType(localElement.getElementsByTagName("Type").item(0).getTextContent());
					
					result.add(prec);
				}
			}
			else {
				// The fallback entries take their position as their index, with empty name and
				// frame rate and no type set. For example, i = 2 gives index "2" and size "WVGA
				// P30".
				String[] regFiles = {"FHD P60","HD P60", "WVGA P30","VGA P30"};
				for (int i = 0; i < regFiles.length; i++) {
					ParseRecSizeResult prec = new ParseRecSizeResult();
					prec.setName("");
					prec.setIndex(i + "");
					prec.setSize(regFiles[i]);
					prec.setFramRate("");
					result.add(prec);
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e2) {
			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Pairs the i-th Cmd with the i-th Status in document order. A reply with Cmd A, Status 0, Cmd
	 * B, Status 1 gives [A/0, B/1]. With no Cmd the list is empty, and a Status count lower than
	 * the Cmd count throws at the first unmatched index.
	 */
	public static List<ParseResult> qryDeviceStatusListResult(String xmlStr) {

		List<ParseResult> result = new ArrayList<ParseResult>();
		if (xmlStr == null) {
			return null;
		}
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);
			NodeList cmdNodeList = localDocument.getElementsByTagName("Cmd");
			NodeList statusNodeList = localDocument.getElementsByTagName("Status");
			
			if (cmdNodeList.getLength() > 0) {
				for (int i = 0; i < cmdNodeList.getLength(); i++) {
					ParseResult pr = new ParseResult();
					Node fileListNode = cmdNodeList.item(i);
					LogManager.e("", "localNode.getNodeType() = " + fileListNode.getNodeType());
					Element localElement = (Element) fileListNode;
					
					pr.setCmd(localDocument.getElementsByTagName("Cmd").item(i)
							.getTextContent());
					pr.setStatus(localDocument.getElementsByTagName("Status").item(i)
							.getTextContent());
					
					result.add(pr);
				}
			}			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e2) {
			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same as qryResult, but the text of the first String element is also required and stored.
	 */
	public static ParseResult qryResultString(String xmlStr) {

		ParseResult result = new ParseResult();
		if (xmlStr == null) {
			return null;
		}
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);

			result.setCmd(localDocument.getElementsByTagName("Cmd").item(0)
					.getTextContent());
			result.setStatus(localDocument.getElementsByTagName("Status").item(0)
					.getTextContent());
			result.setString(localDocument.getElementsByTagName("String").item(0)
					.getTextContent());

		
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e2) {
			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only SSID and PASSPHRASE. Cmd and Status are not read here, so those fields of the
	 * result stay unset.
	 */
	public static ParseResult qryWifiResult(String xmlStr) {

		ParseResult result = new ParseResult();
		if (xmlStr == null) {
			return null;
		}
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);

			result.setSSID(localDocument.getElementsByTagName("SSID").item(0)
					.getTextContent());
			result.setPASSPHRASE(localDocument.getElementsByTagName("PASSPHRASE").item(0)
					.getTextContent());

		
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e2) {
			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		return result;
	}
	
	//	<NAME><![CDATA[DSC00001.JPG]]></NAME>
	// <FPATH><![CDATA[A:\DCIM\100MEDIA\DSC00001.JPG]]></FPATH>
	// <FREEPICNUM>999</FREEPICNUM>
	// 拍照后返回图片在相机里的完整路径
	public static PhotoResultEntuty qryTakePhotoResult(String xmlStr) {

		// Created before the null check, as in the other parsers, and returned empty if
		// configuration fails.
		PhotoResultEntuty prEntity = new PhotoResultEntuty();
		if (xmlStr == null) {
			return null;
		}
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);

			if (localDocument.getElementsByTagName("NAME").item(0)
					.getTextContent() == null) {
				return null;
			}

			// CDATA content comes back as plain text, so <NAME><![CDATA[DSC00001.JPG]]></NAME>
			// gives "DSC00001.JPG". FREEPICNUM stays a string such as "999". All five tags are
			// required.
			prEntity.setCmd(localDocument.getElementsByTagName("Cmd").item(0)
					.getTextContent());
			prEntity.setStatus(localDocument.getElementsByTagName("Status").item(0)
					.getTextContent());
			prEntity.setName(localDocument.getElementsByTagName("NAME").item(0)
					.getTextContent());
			prEntity.setFpath(localDocument.getElementsByTagName("FPATH").item(0)
					.getTextContent());
			prEntity.setFreepicnum(localDocument.getElementsByTagName("FREEPICNUM").item(0)
					.getTextContent());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e2) {
			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		return prEntity;
	}
	
	// <LIST>
	// <NAME><![CDATA[DSC00001.JPG]]></NAME>
	// <ALLFile>1</ALLFile>
	// <Dir><![CDATA[A:\DCIM\100MEDIA]]></Dir> <File>
	// <NAME><![CDATA[DSC00001.JPG]]></NAME>
	// <FPATH>A:\DCIM\100MEDIA\DSC00001.JPG</FPATH>
	// <SIZE>3552870</SIZE>
	// <TIMECODE>1970/01/01,08:01:14</TIMECODE>
	// <TIME>0x8560ce97,0xc025</TIME>
	// </File>
	// </LIST>
	public static ParseResult qryFileListResult(String xmlStr) {

		ParseResult result = new ParseResult();
		if (xmlStr == null) {
			return null;
		}
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);
			// Every LIST is visited. Each one that contains an ALLFile element gets its File
			// entries parsed.
			NodeList listNodeList = localDocument.getElementsByTagName("LIST");
			if (listNodeList.getLength() > 0) {
				for (int i = 0; i < listNodeList.getLength(); i++) {
					Node fileListNode = listNodeList.item(i);
					LogManager.e("", "localNode.getNodeType() = " + fileListNode.getNodeType());
					Element localElement = (Element) fileListNode;
					NodeList namelist = localElement.getElementsByTagName("Name");
					// Only the presence of ALLFile matters; its value, such as 1, is not read.
					NodeList filelist = localElement.getElementsByTagName("ALLFile");

					if (filelist.getLength() > 0) {
						ArrayList<FileItem> fileList = new ArrayList<FileItem>();
						// Only File elements inside this LIST are counted, so n ranges over this
						// LIST's files.
						NodeList fileNodeList = localElement.getElementsByTagName("File");
						for (int n = 0; n < fileNodeList.getLength(); n++) {
							// NAME is read from the n-th File itself; the n-th FPATH, SIZE,
							// TIMECODE and TIME are matched by position across the whole LIST;
							// a File missing a tag throws.
							FileItem localFileItem = new FileItem(
									((Element) fileNodeList.item(n)).getElementsByTagName("NAME")
											.item(0).getTextContent(),
									localElement.getElementsByTagName("FPATH")
											.item(n).getTextContent(),
									localElement.getElementsByTagName("SIZE")
											.item(n).getTextContent(),
									localElement.getElementsByTagName("TIMECODE")
											.item(n).getTextContent(),
									localElement.getElementsByTagName("TIME")
											.item(n).getTextContent());
							fileList.add(localFileItem);
						}
						// Each qualifying LIST replaces the list set before, so with several LIST
						// elements only the last one's files remain.
						result.setFileItemList(fileList);
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e2) {
			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (ParserConfigurationException e4) {
			e4.printStackTrace();
		}
		// With no LIST, or no ALLFile inside any LIST, the result comes back without a file list
		// set.
		return result;
	}
	
//	<LIST>
//	<MovieLiveViewLink>...</MovieLiveViewLink>
//	<MovieProtocol><![CDATA[RTSP]]></MovieProtocol>
//	<PhotoLiveViewLink>...</PhotoLiveViewLink>
//	<PhotoProtocol><![CDATA[RTSP]]></PhotoProtocol>
//	</LIST>
	
	public static Map getLiveViewFMT(String xmlStr) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			Document localDocument = documentBuilder.parse(is);
			NodeList listNodeList = localDocument.getElementsByTagName("LIST");
			Element localElement = (Element) listNodeList.item(0);
			// The presence of MovieLiveViewLink decides whether anything is stored. When it is
			// present, PhotoLiveViewLink is also required.
			if (localElement.getElementsByTagName("MovieLiveViewLink").getLength() > 0) {
				String sMovieLiveViewLink = localElement.getElementsByTagName("MovieLiveViewLink").item(0).getTextContent();
				String sPhotoLiveViewLink = localElement.getElementsByTagName("PhotoLiveViewLink").item(0).getTextContent();
				map.put("MovieLiveViewLink", sMovieLiveViewLink);
				map.put("PhotoLiveViewLink", sPhotoLiveViewLink);
			}
			// Parse, I/O and configuration failures skip this return and reach the null at the
			// end, so callers must tell null from an empty map.
			return map;
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
