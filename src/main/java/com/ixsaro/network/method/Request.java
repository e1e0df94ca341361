/*
 * Describes one download for Downloader: the source URI, which must use the http scheme, the local
 * destination, the notification title and description, and request headers and network
 * preferences. Setters return this, so calls can be chained after the constructor. Downloader
 * reads the source through getUri, the file path through getDestinationUri, and the notification
 * text through getTitle and getDescription.
 */
package com.ixsaro.network.method;

import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Request {
	/* network connection to download over */
	public static final int NETWORK_MOBILE = 1;
	/* network connection to download over */
	public static final int NETWORK_WIFI   = 2;
	
	/* notification title */
	private CharSequence title;
	/* notification description */
	private CharSequence description;
	/* sources, URI to be downloaded, HTTP */
	private Uri uri;
	/* storage path to download to */
	private Uri destinationUri;
	private String mimeType;

    /**
     * Raw list of Pair entries, each holding a header name and value in the order they were added.
     */
    private List requestHeaders = new ArrayList();
    
    private boolean allowedOverMobile = true;
    private boolean allowedOverRoaming = true;
    /**
     * ~0 sets every bit, so every network type is allowed, including NETWORK_MOBILE (1) and
     * NETWORK_WIFI (2).
     */
    private int allowedNetworkTypes = ~0;
    private boolean visibleInDownloadsUi = true;
    
	public Request(Uri uri) {
		if (uri == null) {
            throw new NullPointerException();
        }
        String scheme = uri.getScheme();
        // The comparison is exact and case-sensitive, so "https" and "HTTP" URIs are rejected.
        if (scheme == null || !scheme.equals("http")) {
            throw new IllegalArgumentException("Can only download HTTP URIs: " +
                    uri);
        }
        
        this.setUri(uri);
	}
	
	/**
     * Set the local destination for the downloaded file to a path within
     * the given directory.
     *
     * @param file the base directory
     * @param subPath the path within the directory.
     */
	private void setDestinationSubPath(File file, String subPath) {
        if (subPath == null) {
            throw new NullPointerException("subPath cannot be null");
        }

        Uri uri = Uri.fromFile(file);
        Uri destinationUri = Uri.withAppendedPath(uri, subPath);
        
        this.setDestinationUri(destinationUri);
    }

	/**
     * Add an HTTP request header
     *
     * @param header the header name
     * @param value the header value
     * @throws IllegalArgumentException if header is invalid
     */
    public Request addRequestHeader(String header, String value) {
        if (header == null) {
            throw new NullPointerException("header cannot be null");
        }
        // A colon would break the name from value split of an HTTP header line.
        if (header.contains(":")) {
            throw new IllegalArgumentException("header may not contain ':'");
        }
        if (value == null) {
            // A null value is stored as an empty string rather than rejected.
            value = "";
        }
        // Repeated names are appended, not replaced, so a header can appear more than once.
        requestHeaders.add(Pair.create(header, value));
        return this;
    }

    /**
     * Set the description that should accompany this request in the download
     * Notification. 
     *
     * @param description the description to be set.
     * @return this object
     */
    public Request setDescription(CharSequence description) {
        this.description = description;
        return this;
    }

    /**
     * Set the local destination for the downloaded file.
     *
     * @param destinationUri The destination for the file.
     * @return this object
     */
    public Request setDestinationUri(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    /**
     * Set the MIME content type of the file to be downloaded.
     *
     * @param mimeType the MIME content type to be set.
     * @return this object
     */
    public Request setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
    
    /**
     * Set the title of this download, to be displayed in notifications (if
     * enabled).
     *
     * @param title the title to be displayed.
     * @return this object
     */
    public Request setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /**
     * Set whether this download may proceed over a roaming connection.
     *
     * @param allowedOverRoaming whether roaming is allowed
     * @return this object
     */
    public Request setAllowedOverRoaming(boolean allowedOverRoaming) {
    	this.allowedOverRoaming = allowedOverRoaming;
    	
        return this;
    }

	public Uri getUri() {
		return uri;
	}

	/**
	 * Unlike the constructor, stores the URI without the null or http checks.
	 */
	public void setUri(Uri uri) {
		this.uri = uri;
	}

	/**
	 * Must be set before a Downloader runs, since it calls getPath on this value.
	 */
	public Uri getDestinationUri() {
		return destinationUri;
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getDescription() {
		return description;
	}

}
