/*
 * Wraps one Hadoop FileSystem so that callers can run HDFS file operations by path string. Each
 * operation calls getFs. The first call opens a FileSystem from the HadoopProperties, stores it in
 * fs, and later calls reuse it. closeFs closes that instance and clears the field, so the next
 * call opens a new one. The properties must be set before the first getFs call, because getFs
 * reads them.
 */
package com.mimetix.spring.boot.starter.hadoop.api;

import com.mimetix.spring.boot.starter.hadoop.boot.HadoopProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 *
 * 利用Java API 操作 HDFS
 */
public class HadoopTemplate {
	/**
	 * Null until getFs succeeds and again after closeFs. It is shared by every operation of this
	 * instance.
	 */
	private FileSystem fs = null;  
    private static final Logger LOGGER = LoggerFactory.getLogger(HadoopTemplate.class);
    
    
    private HadoopProperties hadoopProperties;
    
    public HadoopProperties getHadoopProperties() {
		return hadoopProperties;
	}

	public void setHadoopProperties(HadoopProperties hadoopProperties) {
		this.hadoopProperties = hadoopProperties;
	}
	
	/**
	 * Leaves hadoopProperties null, so setHadoopProperties must be called before any operation
	 * runs.
	 */
	public HadoopTemplate(){};
	
	public HadoopTemplate(HadoopProperties hp){
		setHadoopProperties(hp);

	    // The field is assigned before this check runs. A null argument makes Assert.notNull throw
	    // IllegalArgumentException.
	    Assert.notNull(hp, " a valid configuration is required");

	}
    
    /** 
     * 获取FileSystem  
     */  
    public FileSystem getFs() throws IOException{  
        // The first successful call caches the instance, and later calls reuse it until closeFs
        // clears this field.
        if(this.fs!=null){  
            return this.fs;  
        }  
        // 读取配置文件  
        if(!isBlank(hadoopProperties.getHadoopHomeDir())){
        	// Sets a JVM-wide system property, which affects every Hadoop client in the process.
        	// It is set before the Configuration is built.
        	System.setProperty("hadoop.home.dir", hadoopProperties.getHadoopHomeDir());  
        }
        // Loads the default resources found on the classpath, such as core-site.xml.
        Configuration conf =  new Configuration();  
        // 返回默认文件系统 如果在 Hadoop集群下运行，使用此种方法可直接获取默认文件系统  
        if(isBlank(hadoopProperties.getDefaultFS())){
        	try {
        		this.fs = FileSystem.newInstance(conf);  
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
        }else { // 指定的文件系统地址  
        	try {
        		// Trimming keeps surrounding whitespace in the property from failing the URI
        		// parse.
        		URI uri = new URI(hadoopProperties.getDefaultFS().trim());
        		try {
        			// A failure is thrown as IOException, and the field stays null. newInstance gives this
        			// template its own FileSystem, so closeFs closes no instance that another one holds.
        			this.fs = FileSystem.newInstance(uri, conf, hadoopProperties.getUsername()); 
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw new IOException(e);
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
				// The checked exceptions are wrapped so that callers only need to handle
				// IOException.
				throw new IOException(e);
			} 
        }
        return this.fs;  
    }  
    
    /** 
     * 关闭FileSystem  
     */  
    public void closeFs() throws IOException{  
        if(this.fs!=null){  
            this.fs.close();  
            // Clearing the field lets the next getFs call open a fresh instance instead of
            // returning the closed one.
            this.fs = null;
        }  
    }  
    
    /** 
     * HDFS 判断路径是否存在
     * @param dirName 文件夹名称 
     */  
    public boolean fileExists(String dirName)throws IOException{  
        FileSystem fs = getFs(); 
        // A relative path resolves against the file system's working directory.
        return fs.exists(new Path(dirName));
    }  
    
    /** 
     * HDFS 读取文件 
     * @param src 读取文件路径 
     */  
    public void readFile(String src)throws IOException{  
        FileSystem fs = getFs();  
        Path readPath = new Path(src);  
        FSDataInputStream inStream = null;  
        try{  
            inStream = fs.open(readPath);  
            // With false, copyBytes closes neither stream, so System.out stays open. The finally
            // block closes only the input.
            IOUtils.copyBytes(inStream, System.out, 4096, false);  
        }catch(Exception e){  
            e.printStackTrace();  
            throw e;
        }finally{  
            IOUtils.closeStream(inStream);  
        }  
    }  
    
    /** 
     * 
     * HDFS 创建文件 src 需要复制到 dst
     * @param src  待上传的文件路径
     * @param dst  上传至HDFS中的路径
     */  
    public void copyFileToHDFS(String src,String dst)throws IOException{  
        FileSystem fs = getFs();  
        File inFile = new File(src);  
        Path outFile = new Path(dst);  
        FileInputStream inStream = null;  
        FSDataOutputStream outStream =null;   
        try{  
            inStream = new FileInputStream(inFile);  
            outStream = fs.create(outFile);  
            // With true, copyBytes closes both streams, so an error on finalizing the HDFS file is
            // thrown too. Errors are printed and rethrown.
            IOUtils.copyBytes(inStream, outStream, 4096, true);  
        }catch(Exception e){  
            e.printStackTrace();  
            throw e;
        }finally{  
            // closeStream skips null and ignores close errors. This matters when fs.create fails
            // after the local file was already opened.
            IOUtils.closeStream(inStream);  
            IOUtils.closeStream(outStream);  
        }  
    }  
    
    /** 
     *  
     * HDFS 从 src 下载文件到 dst
     */  
    public void downLoadFromHDFS(String src,String dst )throws IOException{  
        FileSystem fs = getFs();  
        // delSrc false keeps the HDFS copy. useRawLocalFileSystem true writes the local file
        // without a .crc checksum file.
        fs.copyToLocalFile(false, new Path(src), new Path(dst), true);
    }
    
    /** 
     * 文件重命名  
     */  
    public boolean renameMV(String src, String dst) throws IOException{  
        FileSystem fs = getFs();  
        // rename reports failure, such as a missing source or an existing target, by returning false.
        return fs.rename(new Path(src), new Path(dst));  
    }  
    
    /** 
     * 删除文件  
     */  
    public void delete(String fileName) throws IOException{  
        FileSystem fs = getFs();  
        // The path is removed now, with anything under it.
        fs.delete(new Path(fileName), true);  
    }  
    
    /** 
     * 查看目录下的文件  
     */  
    public FileStatus[] listFile(String dirName) throws IOException{  
        FileSystem fs = getFs();
        // For a file path, listStatus returns that file's own status. Only each entry's last path
        // component is printed.
        FileStatus[] fileStatuses = fs.listStatus(new Path(dirName));
        for(FileStatus fileStatus : fileStatuses){
            System.out.println(fileStatus.getPath().getName());
        }
        return fileStatuses;
    }
    
    /** 
     *    判断是否有空字符串，null,以及空白字符
     */  
    public boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
    
    /** 
     * 判断目录是否存在  
     */  
    public boolean existDir(String filePath, boolean create) throws IOException {  
    	boolean flag = false;  
        if (isBlank(filePath)) {  
            throw new IllegalArgumentException("filePath不能为空");
        }  
  
        FileSystem fs = getFs();    
        Path path = new Path(filePath);  
        // mkdirs also creates any missing parent directories.
        if (create) {  
            if (!fs.exists(path)) {  
                fs.mkdirs(path);  
            }  
        }  
        // The result is true only if the path is a directory after the optional creation. An
        // existing regular file gives false, and nothing is created.
        if (fs.isDirectory(path)) {  
            flag = true;  
        }
        return flag;  
    }  
    
    /** 
     * 判断文件是否存在  
     */  
    public boolean existFile(String filePath) throws IOException {  
        if (isBlank(filePath)) {  
            throw new IllegalArgumentException("filePath不能为空");  
        }  
        FileSystem fs = getFs();    
        Path path = new Path(filePath);  
        // Also true for directories, since exists does not tell files and directories apart.
        return fs.exists(path);  
    }
	
	/**
	 * 获取block信息
	 * 
	 * @param filePath
	 *            文件所在路径
	 * @return block信息数组
	 */
	public BlockLocation[] getFileBlockLocations(String filePath) {
		Path path = new Path(filePath);
		BlockLocation[] blkLocations = new BlockLocation[0];
		try {
			FileSystem fs = getFs();
			FileStatus filestatus = fs.getFileStatus(path);
			// The range from 0 to the file length covers every block of the file.
			blkLocations = fs.getFileBlockLocations(filestatus, 0, filestatus.getLen());
		} catch (IOException e) {
			// An IOException is swallowed here, and the empty array from above is returned.
			// Runtime exceptions still propagate.
			e.printStackTrace();
		}

		return blkLocations;
	}
    
    /** 
     * 创建目录  
     */  
    public void mkdir(String dirName)throws IOException{  
        FileSystem fs = getFs();
        // Any existing path counts, so a regular file of that name also stops creation.
        if(fs.exists(new Path(dirName))){  
            System.out.println("Directory already exists!");  
            return ;  
        }  
        fs.mkdirs(new Path(dirName));
    }  
    
    /** 
     * 删除目录  
     */  
    public void deletedir(String dirName,boolean recursive)throws IOException{  
        FileSystem fs = getFs();
		// With recursive false, deleting a non-empty directory throws IOException.
		fs.delete(new Path(dirName), recursive);
    }  
    
    public void main(String[] args) throws IOException {
    	// ht opens its own FileSystem. The calls to fileExists, copyFileToHDFS and listFile run on
    	// this instance through its own cached FileSystem, and the closeFs at the end closes ht's
    	// instance.
    	HadoopTemplate  ht= new HadoopTemplate(this.getHadoopProperties());  
        ht.getFs();
        boolean fileExist = fileExists("/tmp/1.png");
        System.out.println(fileExist); 
        copyFileToHDFS("d://tmp//1.png", "/tmp/up_test.jpg");
        listFile("/tmp");
        ht.closeFs();
    }  

}
