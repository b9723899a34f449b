/*
 * Rewrites ERiC validation messages using a semicolon-separated table of replacement texts. Lines
 * starting with "EC(" become XmlErrInfo objects built against the checked file's content.
 * prepareMessage swaps each such line for the matching row's text, and processMessage loads
 * messages.csv and returns the original message if anything fails.
 */
package com.talronor.elster.kernel.parsers;

import au.com.bytecode.opencsv.CSVReader;

import com.talronor.elster.basic.AppPath;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.models.XmlErrInfo;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlErrMsgParser {
    private static final Logger log = LoggerFactory.getLogger(XmlErrMsgParser.class);

	private String errMsg = "";
	private String parsedFile = "";
	/**
	 * Each row holds a tag in column 0, the message text after the value in column 1, and
	 * replacement text pieces from column 2 on; the list is empty until a setter succeeds.
	 */
	private List<String[]> replMsgs = new ArrayList<String[]>();

    public XmlErrMsgParser(String message, String file) {
		errMsg = message;
		parsedFile = file;
	}
	
	/**
	 * The checked file is re-read on every call; if reading fails, the error lines are still
	 * parsed against empty content.
	 */
	public List<XmlErrInfo> parse() {
	    List<XmlErrInfo> infos = new ArrayList<XmlErrInfo>();
	    String parsedFileCont = "";
		try {
			parsedFileCont = FileHelper.readContent(new File(parsedFile));
		} catch (Exception e) {
			log.error("Failed to read file", e);
		}
	    for (String line: getErrorLines()) {
	        XmlErrInfo info = new XmlErrInfo(line, parsedFileCont);	        
	        infos.add(info);
	    }
		return infos;
	}

	/**
	 * Only lines that begin with "EC(" count as error lines; all others stay untouched in the
	 * final message.
	 */
	private List<String> getErrorLines() {
		List<String> errLines = new ArrayList<String>();
		String[] allLines = errMsg.split("\n");		
		for (int i=0; i < allLines.length; i++) {
			boolean addLine = false;
			if (allLines[i].startsWith("EC(")) {
				addLine = true;					
			}
			if (addLine) {
				errLines.add(allLines[i]);
			}
		}
		return errLines;
	}

	/**
	 * Replacements are applied one after another, and each replaces every occurrence of that
	 * info's original text. Infos without a table match leave the message unchanged.
	 */
	public String prepareMessage() {
		String preparedMessage = errMsg;
		for (XmlErrInfo info : parse()) {
		    String replacement = getReplacementMessage(info);		    		    
		    if (replacement != null && !replacement.isEmpty()) {
		        preparedMessage = preparedMessage.replace(info.getOrginalMessage(), replacement);
		    }
		}		
		return preparedMessage;
	}

    /**
     * The first row whose tag and after-value text both match, ignoring case, wins. No match gives
     * "", which prepareMessage treats as no replacement.
     */
    private String getReplacementMessage(XmlErrInfo info) {
        for (String[] entry : replMsgs) {
		    if (entry[0].equalsIgnoreCase(info.getTag()) && entry[1].equalsIgnoreCase(info.getMsgAfterValue())) {
		        return buildReplacementMessage(info, entry);
		    }
		}
		return "";
    }

    /**
     * Non-blank columns from index 2 are joined without separators. "<Element>" and "<Wert>" are
     * then replaced by the error's tag and value.
     */
    private String buildReplacementMessage(XmlErrInfo info, String[] replMsg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < replMsg.length; i++) {
            if (StringUtils.isNotBlank(replMsg[i])) {
                sb.append(replMsg[i]);
            }
        }
        return sb.toString().replace("<Element>", info.getTag())
                            .replace("<Wert>", info.getValue());
    }
    
	public void setReplacementMessages(String cont) {
		setReplacementMessages(new StringReader(cont));
	}
	
    public void setReplacementMessages(File f) {
        try (Reader r = new FileReader(f)) {
            setReplacementMessages(r);
        } catch (Exception e) {
            log.error("Failed to read replacement messages", e);
        }
    }

    /**
     * A successful read replaces the whole table; on failure the error is logged and the earlier
     * table stays in place.
     */
    public void setReplacementMessages(Reader reader) {
        try (CSVReader csvReader = new CSVReader(reader, ';')) {
            replMsgs = csvReader.readAll();
        } catch (Exception e) {
            log.error("Failed to read replacement messages", e);
        }
    }

    /**
     * Exceptions and Errors alike are logged, and the unmodified message is returned, so callers
     * always get a displayable text.
     */
    public static String processMessage(String message, String basedOnFile) {
        try {
            XmlErrMsgParser parser = new XmlErrMsgParser(message, basedOnFile);
            parser.setReplacementMessages(new File(AppPath.getAppPath(), "messages.csv"));
            return parser.prepareMessage();
        } catch (Exception ex) {
            log.error("Fehler bei der Aufbereitung der Meldung\n" + message + "\naufgetreten.", ex);
        } catch (Error er) {
            log.error("Schwerwiegender Fehler bei der Aufbereitung der Meldung\n" + message + "\naufgetreten.", er);
        }
        return message;
    }    
}
