/*
 * Builds and migrates the per-user SQLite database whose file path StoragePaths derives from the
 * user name. createDB creates eight tables, from sl_sysmessage through sl_team_user, each only if
 * absent. It then runs the column migration on the same connection and closes it. The two upgrade
 * methods apply the same four ALTER statements: one on a connection the caller owns, and one on a
 * connection it opens and closes itself.
 */
package com.obvovik.tt.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.LogUtils;

/**
 * Holds only static methods; nothing is kept between calls.
 */
public class DBHelper {

	/**
	 * An empty user name returns before any database is opened, since the file path is built from
	 * it.
	 */
	public static void createDB(Context ctx, String sUser) {
		if(TextUtils.isEmpty(sUser)){
			return;
		} 
		
		//创建sqlite数据库
		SQLiteDatabase myDatabase = ctx.openOrCreateDatabase(StoragePaths.getDataDbPath(sUser),
				Context.MODE_PRIVATE,null); 
		
        // Any exception stops the remaining statements and is logged and swallowed; the database
        // is closed after the catch in either case.
        try {        	  
    		// One builder is reused for every statement, and setLength(0) clears it before each
    		// table so statements never run together.
    		StringBuilder sb = new StringBuilder();
    		//---系统通知消息
    		sb.setLength(0); 
    		// Square brackets quote identifiers in SQLite, which lets keyword names such as group,
    		// desc and action be used as columns.
    		sb.append("CREATE TABLE IF NOT EXISTS [sl_sysmessage] ( ");
    		sb.append(" [id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	    sb.append(" [fid] INTEGER,");
    	    sb.append(" [tid] INTEGER,");
    	    sb.append(" [title] TEXT,");
    	    sb.append(" [content] TEXT,");
    	    sb.append(" [url] TEXT,");
    	    sb.append(" [time] INTEGER,");
    	    sb.append(" [type] INTEGER,");
    	    sb.append(" [group] INTEGER,");
    	    sb.append(" [level] INTEGER,");
    	    sb.append(" [isread] INTEGER,");
    	    sb.append(" [msgid] INTEGER");
    		sb.append(" )");  
    	    // IF NOT EXISTS leaves an existing table untouched, so a table already on disk keeps
    	    // its columns until upgrade adds the newer ones.
    	    myDatabase.execSQL(sb.toString()); 
    	    //---单对单消息 
    		sb.setLength(0); 
    		// sl_message and sl_teammessage share the receive, read, resend and local-file
    		// columns; sl_teammessage adds teamid and the team action fields.
    		sb.append("CREATE TABLE IF NOT EXISTS [sl_message] ( ");
    		sb.append(" [id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	    sb.append(" [serverid] INTEGER DEFAULT 0,");
    	    sb.append(" [uid] INTEGER,");
    	    sb.append(" [time] INTEGER,");//消息的时间	    
    	    sb.append(" [recvflag] INTEGER DEFAULT 0,");//收到消息的状态标志
    	    sb.append(" [readed] BOOL DEFAULT 0,");//消息是否已读的标志
    	    sb.append(" [msgtype] INTEGER,");
    	    sb.append(" [content] TEXT,");//消息内容    	        
    	    sb.append(" [dealid] TEXT,");
    	    sb.append(" [dealurl] TEXT,");//完整的url
    	    sb.append(" [dealflag] INTEGER,");
    	    sb.append(" [encryptflag] INTEGER DEFAULT 0,");
    	    sb.append(" [recvclientid] INTEGER DEFAULT 0,");//收到消息的客户端id
    	    sb.append(" [innermsg] INTEGER DEFAULT 0,");//是否是内置消息
    	    sb.append(" [resendnums] INTEGER DEFAULT 0,");//重发的次数
    	    sb.append(" [shouldwait] INTEGER DEFAULT 0,");
    	    sb.append(" [localfile] TEXT"); //本地文件全路径
    		sb.append(")");  
    	    myDatabase.execSQL(sb.toString()); 
    	    //---系统预订消息
    	    sb.setLength(0);
    	    sb.append("CREATE TABLE IF NOT EXISTS [sl_offical] ( ");
    	    sb.append(" [id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	    sb.append(" [group] INTEGER,");     	          	        
    	    sb.append(" [type] INTEGER,");
    	    // NCHAR(n) only gives the column text affinity; SQLite does not enforce the length, so
    	    // longer values are stored whole.
    	    sb.append(" [title] NCHAR(255),");    	             	              
    	    sb.append(" [icon] NCHAR(255),");
    	    sb.append(" [memo] NCHAR(255),");    	            
    	    sb.append(" [companyid] INTEGER,");
    	    sb.append(" [companyname] NCHAR(255),");    	            
    	    sb.append(" [time] INTEGER,");
    	    sb.append(" [oid] INTEGER,");    	          
    	    sb.append(" [action] NCHAR(255) )");//服务号行为
    	    myDatabase.execSQL(sb.toString());	     
    		//---好友
    		sb.setLength(0);
    		sb.append("CREATE TABLE IF NOT EXISTS [sl_friends] ( ");
    		sb.append(" [id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	    sb.append(" [uid] INTEGER,");  
    	    sb.append(" [groupid] INTEGER,");
    	    sb.append(" [username] NCHAR(50),");    	             	             
    	    sb.append(" [icon] NCHAR(255),");   	  
    	    sb.append(" [nickname] NCHAR(20),");    	            
    	    sb.append(" [sign] NCHAR(255),");    	              
    	    sb.append(" [isrealman] INTEGER DEFAULT 0,");//实名认证    	    
    	    sb.append(" [sex] INTEGER,");      	         
    	    sb.append(" [surname] NCHAR(10),");    	           
    	    sb.append(" [displayname] NCHAR(50),");     	            
    	    sb.append(" [sortLetters] NCHAR(2),");//显示数据拼音的首字母
    	    sb.append(" [usertype] INTEGER,");
    	    sb.append(" [onlinestatus] INTEGER DEFAULT 0)");//是否在线
    		myDatabase.execSQL(sb.toString()); 
    		//---company
    		sb.setLength(0); 
    		sb.append("CREATE TABLE IF NOT EXISTS [sl_company] ( "); 
    		sb.append(" [id] INTEGER PRIMARY KEY AUTOINCREMENT,");      	        
    	    sb.append(" [companyid] INTEGER,");
    	    sb.append(" [uid] INTEGER,");      	            
    	    // BOOL gets numeric affinity in SQLite, so flag values such as 0 and 1 here and in
    	    // readed and nodisturb are stored as integers.
    	    sb.append(" [isreal] BOOL,");                      	      
    	    sb.append(" [name] NCHAR(50),");      	            
    	    sb.append(" [icon] NCHAR(255),");      	             
    	    sb.append(" [desc] NCHAR(255),");            
    	    sb.append(" [banner] NCHAR(255)");      
    		sb.append(" )"); 
    	    myDatabase.execSQL(sb.toString());  	        
    		//---team
    		sb.setLength(0);
    		sb.append("CREATE TABLE IF NOT EXISTS [sl_team] ( ");
    		sb.append(" [id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
    		sb.append(" [teamid] INTEGER,");
    		sb.append(" [adminid] INTEGER,");
    		sb.append(" [time] INTEGER,");//队伍创建的时间
    		sb.append(" [type] INTEGER,");//队伍创建的类型
    		sb.append(" [name] NCHAR(50),");//队伍名称     	             	              
    		sb.append(" [icon] NCHAR(255),");//图标	              
    		sb.append(" [sign] NCHAR(255),");//签名	            
    		sb.append(" [notice] NCHAR(255),");//公告      	             	            
    		sb.append(" [joinstatus] INTEGER,");
    		sb.append(" [nodisturb] BOOL,");//免打扰
    		sb.append(" [members] NCHAR(255),");
    		sb.append(" [memberscount] INTEGER)");//群成员总数
    		myDatabase.execSQL(sb.toString()); 
    	    //---组聊消息
    	    sb.setLength(0); 
    	    sb.append("CREATE TABLE IF NOT EXISTS [sl_teammessage] (");
    		sb.append("[id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
        	sb.append(" [serverid] INTEGER DEFAULT 0,");
        	sb.append(" [uid] INTEGER,");
    	    sb.append(" [teamid] INTEGER,");
    	    sb.append(" [time] INTEGER,");//消息的时间	    
    	    sb.append(" [recvflag] INTEGER DEFAULT 0,");//收到消息的状态标志
    	    sb.append(" [readed] BOOL DEFAULT 0,");//消息是否已读的标志
    	    sb.append(" [msgtype] INTEGER,");
    	    sb.append(" [content] TEXT,");//消息内容      
    	    sb.append(" [isnotify] INTEGER DEFAULT 0,");
    	    sb.append(" [innermsg] INTEGER DEFAULT 0,");//是否是内置消息
    	    sb.append(" [isagree] INTEGER DEFAULT 0,");//是否已经同意
    	    sb.append(" [action] INTEGER,");
    	    sb.append(" [actvalue] NCHAR(255),");
    	    sb.append(" [recvclientid] INTEGER,");     	        
    	    sb.append(" [resendnums] INTEGER DEFAULT 0,");//重发的次数
    	    sb.append(" [shouldwait] INTEGER DEFAULT 0,");
    	    sb.append(" [localfile] TEXT"); //本地文件全路径
    		sb.append(" )");  
    	    myDatabase.execSQL(sb.toString());
    	    //---team_user
    	    sb.setLength(0);
    	    sb.append("CREATE TABLE IF NOT EXISTS [sl_team_user] ( ");
    	    sb.append(" [id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	    sb.append(" [teamid] INTEGER,");
    	    sb.append(" [uid] INTEGER )");
    	    myDatabase.execSQL(sb.toString());
	    
    	    // Migration runs after every CREATE because ALTER TABLE needs its table to exist.
    	    upgrade(myDatabase);//update table
    	    
        } catch(Exception err) {
        	LogUtils.logInfoAndSave("tt","db create err:" + err.toString());
        	err.printStackTrace();
        }

		// Callers get no open handle back and must reopen the database by its path.
		myDatabase.close();
		
	}
	
	/**
	 * Does not catch. Each ALTER throws when its column already exists, as it does on the tables
	 * createDB has just built. That exception skips the statements after it and reaches the
	 * caller.
	 */
	public static void upgrade(SQLiteDatabase myDatabase) {
    	// Adds shouldwait and localfile to sl_message and sl_teammessage tables that lack them,
    	// matching the columns createDB defines.
    	myDatabase.execSQL("ALTER TABLE [sl_message] ADD COLUMN [shouldwait] INTEGER DEFAULT 0");
    	myDatabase.execSQL("ALTER TABLE [sl_message] ADD COLUMN [localfile] TEXT");
	    	
    	myDatabase.execSQL("ALTER TABLE [sl_teammessage] ADD COLUMN [shouldwait] INTEGER DEFAULT 0");
    	myDatabase.execSQL("ALTER TABLE [sl_teammessage] ADD COLUMN [localfile] TEXT");
	}
	
	/**
	 * Opens its own connection to the user's database, and unlike createDB does not check sUser
	 * for emptiness.
	 */
	public static void upgrade(Context ctx,String sUser) {
		SQLiteDatabase myDatabase = ctx.openOrCreateDatabase(StoragePaths.getDataDbPath(sUser),
				Context.MODE_PRIVATE,null); 
        // A failure, including a column that already exists, is logged and stops the remaining
        // ALTERs; the connection is still closed below.
        try {        	  
    	    myDatabase.execSQL("ALTER TABLE [sl_message] ADD COLUMN [shouldwait] INTEGER DEFAULT 0");
    	    myDatabase.execSQL("ALTER TABLE [sl_message] ADD COLUMN [localfile] TEXT");
	    	
    	    myDatabase.execSQL("ALTER TABLE [sl_teammessage] ADD COLUMN [shouldwait] INTEGER DEFAULT 0");
    	    myDatabase.execSQL("ALTER TABLE [sl_teammessage] ADD COLUMN [localfile] TEXT");
        } catch(Exception err) {
        	LogUtils.logInfoAndSave("tt","db upgrade from activity err:" + err.toString());
        	err.printStackTrace();
        }
		myDatabase.close();
	}
}
