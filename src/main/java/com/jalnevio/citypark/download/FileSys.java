package com.jalnevio.citypark.download;

import java.io.File;

/** 
 * 与文件系统相关的类
 */

public class FileSys {
	/**
	 * 文件检查
	 * @param filePath 即将检查的文件
	 * @return 文件存在like TRUE; 文件不存在like FALSE;
	 */
	public boolean FileCheck(String filePath){
		// This is also true when the path names a directory.
		File f = new File(filePath);
		return f.exists();
	}
}
