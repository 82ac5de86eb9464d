package com.zalsavo.faar.service.rest.privateapi;

import java.io.InputStream;

/**
 * Interface class for operations to interact with local Targets data storage
 */
public interface TargetDataStore {

    /**
     * Writes the given data stream to the application's local file storage
     * under the given fileName, unless that file already exists.
     *
     * @param fileName String , the name of the file to write data to it
     * @param data Inputstream, the data which needs to write to local storage
     */
    void writeDataToFile(String fileName, InputStream data);

    /**
     * Writes the given data stream to a file in the given directory.
     *
     * @param path the directory to write the file to
     * @param fileName the name of the file to write data to it
     * @param data Inputstream, the data which needs to write to local storage
     */
    void writeDataToFile(String path, String fileName, InputStream data);

    /**
     * Check if the given file exists in local storage
     * @param filename target filename
     * @return true if the file exist, otherwise false
     */
    boolean targetsFileExist(String filename);

    /**
     * delete all target files from local storage
     */
    void deleteAllTargetFiles();

}
