/*
 * Stores files together with their FileRecords; every call ends with a T, the implementation's own
 * extra argument, so each repository type picks its Parameter subtype. get, getStream, getPath,
 * update and remove take the acting group and user, add takes only the acting user, and query
 * takes neither.
 */
package com.bradera.framework.repository;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/** keeps files with their records. */
public interface FileRepository<T extends FileRepository.Parameter> {
	/** what a repository needs beside the common arguments. */
	interface Parameter {
	}

	FileRecord get(String fileId, String actionGroup, String actionUser, T parameter) throws FileRepositoryException;

	InputStream getStream(FileRecord fileRecord, String actionGroup, String actionUser, T parameter) throws FileRepositoryException;

	String getPath(FileRecord fileRecord, String actionGroup, String actionUser, T parameter) throws FileRepositoryException;

	/**
	 * Stream variant: the file name comes separately, since a stream carries none.
	 */
	FileRecord add(InputStream inputStream, String fileName, String referenceId, int publicAccess, int groupAccess, int privateAccess, String owner, String group, Date effectStart, Date effectEnd, int status, String actionUser, T parameter) throws FileRepositoryException;

	FileRecord add(File file, String referenceId, int publicAccess, int groupAccess, int privateAccess, String owner, String group, Date effectStart, Date effectEnd, int status, String actionUser, T parameter) throws FileRepositoryException;

	FileRecord add(String fileName, String referenceId, int publicAccess, int groupAccess, int privateAccess, String owner, String group, Date effectStart, Date effectEnd, int status, String actionUser, T parameter) throws FileRepositoryException;

	/**
	 * Unlike add, update returns a boolean and takes the acting group too.
	 */
	boolean update(String fileId, String referenceId, int publicAccess, int groupAccess, int privateAccess, String owner, String group, Date effectStart, Date effectEnd, int status, String actionGroup, String actionUser, T parameter) throws FileRepositoryException;

	boolean remove(FileRecord fileRecord, String actionGroup, String actionUser, T parameter) throws FileRepositoryException;

	/**
	 * Filters by reference, owner, group, start and status; orderByName and order are passed as
	 * text.
	 */
	List<FileRecord> query(String referenceId, String owner, String group, Date effectStart, int status, String orderByName, String order, T parameter) throws FileRepositoryException;
}
