/*
 * Static helpers used across the app: reading the installed version and comparing dotted version
 * strings, opening a store listing, checking installed packages and running services, escaping
 * text for SQL and HTML, stripping tags, parsing XML into its root element, mapping relation codes
 * to labels, and storing one integer in a locked file. The methods share no state, and each call
 * stands alone. The two file methods work as a pair. writeIntToFile stores the decimal text of an
 * int under a path resolved through StoragePaths.getRootFilePath. readIntFromFile resolves the
 * same name and parses that text back, giving 0 when the file is missing or cannot be parsed.
 */
package com.obvovik.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AppUtils {
	/**
	 * Asks the PackageManager for this app's own package info with no flags. On any failure it
	 * returns a fixed fallback label instead of throwing.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			versionName = "版本号未知";
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Compares numeric dot-separated segments from left to right and stops at the first one that
	 * differs. Example: now "1.2.9" and new "1.3.0" are equal at segment 0, and at segment 1 3 >
	 * 2, so the result is true. Now "1.3.0" and new "1.2.9" give 2 < 3 at segment 1, so the loop
	 * breaks with false. Equal strings give false, and a non-numeric segment makes
	 * Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static boolean isVersionNewer(String nowVersion, String newVersion){
		boolean needUpdate = false;

		String[] nowVerArr= nowVersion.split("\\.");
		String[] newVerArr= newVersion.split("\\.");
		if(newVersion != null){
			for(int i=0;i<nowVerArr.length;i++){
				if(Integer.parseInt(newVerArr[i]) > Integer.parseInt(nowVerArr[i])){
					needUpdate = true;
					break;
				}else if(Integer.parseInt(newVerArr[i]) == Integer.parseInt(nowVerArr[i])){
					continue;
				}else{
					break;
				}
			}
		}
		return needUpdate;
	}

	public static void openMarket(String id, String packageName, Context context) {
		try {
			if (!TextUtils.isEmpty(id)) {
				Uri uri = Uri.parse("market://details?id=" + id);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				if (!TextUtils.isEmpty(packageName)) {
					intent.setPackage(packageName);
				}
				// NEW_TASK is required when the context is not an Activity, for example an
				// Application context, or startActivity throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Toast.makeText(context, "尚未安装应用市场!", Toast.LENGTH_LONG).show();
		}
	}

	// 按包名判断应用是否已经安装
	public static boolean isAppInstalled(Context context, String uri) {
		// Scans the whole installed-package list, including packages matched by the
		// GET_UNINSTALLED_PACKAGES flag, for an exact package-name match. The uri argument is
		// compared as a package name and is not parsed.
		List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for ( int i = 0; i < pinfo.size(); i++)
		{
			if(pinfo.get(i).packageName.equals(uri))
			{
				return true;
			}
		}
		return false;
	}

	//将sql语句中的单引号进行处理,将'替换为''
	public static String escapeSql(String sqlStr){
		// Doubling each quote turns O'Neil into O''Neil, so the value can sit inside a
		// single-quoted SQL literal. The quote has no special meaning as a regex, so replaceAll
		// treats it literally.
		return sqlStr.replaceAll("'", "''");
	}
	
	//对特殊字符进行转义
	public static String escapeHtml(String htmlStr){
		// The ampersand is replaced first so the entities added by later steps are not escaped
		// again; "<" becomes "&lt;" and not "&amp;lt;".
		htmlStr=htmlStr.replaceAll("&", "&amp;");
		htmlStr=htmlStr.replaceAll("'", "&#39;");
		htmlStr=htmlStr.replaceAll("\"", "&quot;");
		htmlStr=htmlStr.replaceAll("<", "&lt;");
		htmlStr=htmlStr.replaceAll(">", "&gt;");
		// Spaces become &nbsp;, so runs of spaces survive when the text is rendered as HTML.
		htmlStr=htmlStr.replaceAll(" ", "&nbsp;");
		htmlStr=htmlStr.replaceAll("\u00a5", "&#00a5;");
		htmlStr=htmlStr.replaceAll("\u20ac", "&#0080;");
		htmlStr=htmlStr.replaceAll("\u00a3", "&#00a3;");
		return htmlStr;
	}
	
	//将&后面的转义字符替换
	public static String unescapeHtml(String htmlStr){
		// The quote step uses a literal replace and the others use replaceAll; the result is the
		// same because these entity strings contain no regex metacharacters.
		htmlStr=htmlStr.replaceAll("&#39;", "'");
		htmlStr=htmlStr.replace("&quot;","\"");
		htmlStr=htmlStr.replaceAll("&lt;", "<");
		htmlStr=htmlStr.replaceAll("&gt;", ">");
		htmlStr=htmlStr.replaceAll("&nbsp;", " ");
		// Ampersands are restored after the other entities, so a literal "&amp;lt;" decodes only
		// once, to "&lt;".
		htmlStr=htmlStr.replaceAll("&amp;", "&");
		htmlStr=htmlStr.replaceAll("&#00a5;", "\u00a5");
		htmlStr=htmlStr.replaceAll("&#0080;", "\u20ac");
		htmlStr=htmlStr.replaceAll("&#00a3;", "\u00a3");
		return htmlStr;
	}
	
	//将html标签剔除，留下文本,和转义字符
	public static String stripHtml(String htmlStr){
		String regEx;
		Pattern p_script;
		Matcher m_script;
		// Matches a marker such as /f[\12\], that is, one to three digits between backslashes
		// inside /f[ and ]. Each marker is replaced with a fixed bracketed label.
		regEx="/f\\[\\\\[0-9]{1,3}\\\\\\]";
		p_script=Pattern.compile(regEx);
		m_script=p_script.matcher(htmlStr);
		htmlStr=m_script.replaceAll("[\u8868\u60c5]");//加入对表情的处理
	    // Script blocks are removed whole, including their content, before the generic tag pass.
	    // Otherwise only the <script> tags would go and the script body would remain as text. The
	    // lazy match ends each block at its first </script>.
	    regEx="<script[^>]*?>[\\s\\S]*?</script>";
		p_script=Pattern.compile(regEx);
		m_script=p_script.matcher(htmlStr);
		htmlStr=m_script.replaceAll("");
		regEx="<[^>]+>";
		p_script=Pattern.compile(regEx);
		m_script=p_script.matcher(htmlStr);
		htmlStr=m_script.replaceAll("");
		return htmlStr;
	}
	
	/**
	 * Turns the string into bytes in the platform default charset, parses them into a DOM and
	 * returns the root element. It returns null when any step fails; the failure is only logged.
	 */
	public static Element parseXml(String xml){
		ByteArrayInputStream xmlInput=new ByteArrayInputStream(xml.getBytes());
		DocumentBuilderFactory builderFactory= DocumentBuilderFactory.newInstance();
		try {
			// With this feature on, any document that contains a DOCTYPE is rejected with a
			// SAXException, which the catch below turns into a null result.
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			//不是所有解析器都支持该特性
		}
		Element employeesElement=null;
		try {
			DocumentBuilder builder=builderFactory.newDocumentBuilder();
		    Document document=builder.parse(xmlInput);
		    employeesElement=document.getDocumentElement();
		} catch (ParserConfigurationException e) {
			Log.e("tt", "xml\u8f6c\u6362\u5931\u8d25\uff1a"+e.toString());
		}catch (SAXException e) {
			Log.e("tt", "xml\u8f6c\u6362\u5931\u8d25\uff1a"+e.toString());
		}catch (IOException e) {
			Log.e("tt", "xml\u8f6c\u6362\u5931\u8d25\uff1a"+e.toString());
		}catch (Exception e) {
			Log.e("tt", "xml\u8f6c\u6362\u5931\u8d25\uff1a"+e.toString());
		}
		return employeesElement;
	}
	
	//获取关系名称
	public static String getRelationName(int relation){
		String relationName;
		switch(relation){
		case 0:
			relationName="\u8fd8\u672a\u5efa\u7acb\u5173\u7cfb";
			break;
		case 1:
			relationName="\u597d\u53cb\u8054\u7cfb\u4eba";
			break;
		case 2:
			relationName="\u964c\u751f\u4eba";
			break;
		case 3:
			relationName="\u9ed1\u540d\u5355";
			break;
		default:
			relationName="\u597d\u53cb\u8054\u7cfb\u4eba";
			break;
		}
		return relationName;
	}
	
	/*
	 * 判断服务是否开启
	 */
	public static boolean isServiceRunning(Context context, String ServiceName) {  
        // Asks for up to Integer.MAX_VALUE running services and compares each component's class
        // name exactly, so ServiceName must be the fully qualified class name.
        boolean isRunning = false;  
        ActivityManager activityManager = (ActivityManager)  
                context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<RunningServiceInfo> serviceList  
                = activityManager.getRunningServices(Integer.MAX_VALUE);  
        for (int i = 0; i < serviceList.size(); i++) {  
            if (serviceList.get(i).service.getClassName().toString()  
                    .equals(ServiceName)) {  
                isRunning = true;  
                break;  
            }  
        }  
        return isRunning;  
    }  
    
    /**
     * Resolves the name under the external root directory, reads the whole file into a buffer
     * sized to its length and parses the bytes as a decimal int. A missing file gives 0. Failures
     * while locking, reading or parsing are only printed, so they also leave 0.
     */
    public static int readIntFromFile(String filePath){ 	   		
	    filePath=StoragePaths.getRootFilePath(filePath);	    
	    File file = new File(filePath);  
	    int number = 0;
	    if (file.exists()){
		    RandomAccessFile raf = null;  
	        try {
	            // The file is opened in rw mode because tryLock takes an exclusive lock, and an
	            // exclusive lock needs a writable channel.
	            raf = new RandomAccessFile(file, "rw");//读写方式实例化一个RandomAccessFile对象
	            FileChannel channel = raf.getChannel();  //通过RandomAccessFile对象获得FileChannel对象  
	            FileLock lock = null; 
		        try {
		            //FileChannel对象的tryLock函数获得FileLock对象,获取到锁才能对开始操作  
		            lock = channel.tryLock();
		            // An empty file gives an empty string, parseInt then throws, and the result
		            // stays 0.
		            byte[] buf = new byte[(int) raf.length()];
		            raf.read(buf);  
		            lock.release(); // 释放锁  
		            String poffset = new String(buf);
		            number = Integer.parseInt(poffset);
		        } catch (Exception e) {     
		            e.printStackTrace();  
		        }  
	        }catch (Exception e) {  
	            e.printStackTrace();
	        } finally {
	        	// Closing the file also closes its channel, which releases any lock still held on
	        	// it.
	        	if(raf != null){
		        	try {
		                raf.close();  
		            }catch (Exception e) {  
		               e.printStackTrace();  
		            } 
	        	} 
	        }          
	    }
	    return number;
	}
	
	//将整数以加锁的方式写入到文件中
	public static void writeIntToFile(int offsetTime,String filePath){
	    // The value is stored as plain decimal text, so 1500 is written as the four characters
	    // "1500".
	    String writeData=String.valueOf(offsetTime);
	    filePath=StoragePaths.getRootFilePath(filePath);
	    
	    File file = new File(filePath);  	      
	    // A failure here is only printed; opening the file in rw mode below creates it anyway if
	    // it is still missing.
	    if (!file.exists()){  
	       try{
	       file.createNewFile();  
	       }
	       catch(IOException e){
	    	   e.printStackTrace();
	       }
	    }
	   
	    RandomAccessFile raf = null;
	    
	    try {  
	        raf = new RandomAccessFile(file, "rw");//读写方式实例化一个RandomAccessFile对象  
	        FileChannel channel = raf.getChannel();  //通过RandomAccessFile对象获得FileChannel对象 
	        FileLock lock = null;
	        try {
	            //FileChannel对象的lock函数阻塞等待获得FileLock对象,获取到锁才能开始操作  
	            lock = channel.lock();
	            // Truncating first matters: without it, writing "7" over "1500" would leave "7500"
	            // in the file.
	            raf.setLength(0);
	            raf.writeBytes(writeData);
	            lock.release(); // 释放锁   
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }
	        
	    }catch (FileNotFoundException e) {  
	        e.printStackTrace();  
	    }finally {  
	        if(raf != null){
	        	try {
	                raf.close();  
	            } catch (IOException e) {  
	               e.printStackTrace();  
	            }
	        } 
	    }
	}
}
