/*
 * Holds one file's record as plain mutable fields with a getter and setter each and no checks;
 * FileRepository returns it from get, add and update-free queries, and takes it back for
 * getStream, getPath and remove.
 */
package com.bradera.framework.repository;

import java.sql.Timestamp;

public class FileRecord {
	private String id;
	private String path;
	private String orgName;
	private String ext;
	/**
	 * long, so sizes above 2147483647 fit; 0 until set.
	 */
	private long size;
	private String referenceId;
	/**
	 * Three int levels with no range check, each 0 until set; FileRepository.add and update take
	 * them in this same order.
	 */
	private int publicAccess;
	private int groupAccess;
	private int privateAccess;
	private String owner;
	private String group;
	/**
	 * java.sql.Timestamp here, while FileRepository.add and update take java.util.Date.
	 */
	private Timestamp effectStart;
	private Timestamp effectEnd;
	/**
	 * int with no range check, 0 until set.
	 */
	private int status;
	/**
	 * Timestamp like the effect range; null until set.
	 */
	private Timestamp modifiedDateTime;
	private String modifiedBy;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public int getPublicAccess() {
		return publicAccess;
	}

	public void setPublicAccess(int publicAccess) {
		this.publicAccess = publicAccess;
	}

	public int getGroupAccess() {
		return groupAccess;
	}

	public void setGroupAccess(int groupAccess) {
		this.groupAccess = groupAccess;
	}

	public int getPrivateAccess() {
		return privateAccess;
	}

	public void setPrivateAccess(int privateAccess) {
		this.privateAccess = privateAccess;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public Timestamp getEffectStart() {
		return effectStart;
	}

	public void setEffectStart(Timestamp effectStart) {
		this.effectStart = effectStart;
	}

	public Timestamp getEffectEnd() {
		return effectEnd;
	}

	public void setEffectEnd(Timestamp effectEnd) {
		this.effectEnd = effectEnd;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getModifiedDateTime() {
		return modifiedDateTime;
	}

	public void setModifiedDateTime(Timestamp modifiedDateTime) {
		this.modifiedDateTime = modifiedDateTime;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
}
