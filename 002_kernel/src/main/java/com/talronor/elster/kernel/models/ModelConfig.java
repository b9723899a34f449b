/*
 * Holds the application's settings as one shared, lazily created instance backed by a properties
 * file. Values are read and written as strings through typed getters and setters, while a snapshot
 * of the last loaded or saved state lets unsaved edits be discarded. The file must be loaded
 * before it can be stored, since loading records the path that storing writes back to. Validation
 * runs the path, proxy, timeout, certificate, MAC and licence checks, and each run clears and
 * refills one shared error list, which callers read through getErrors.
 */
package com.talronor.elster.kernel.models;

import com.talronor.elster.basic.AppPath;
import com.talronor.elster.crypt.PasswordCoder;
import com.talronor.elster.kernel.app.App;
import com.talronor.elster.kernel.enums.Modul;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.licence.AESEncrypt;
import com.talronor.licence.WorkMac;
import com.talronor.proxy.models.Proxy;
import com.talronor.util.core.error.ErrorInfo;
import com.talronor.util.core.error.ErrorLevel;
import com.talronor.util.core.error.ErrorList;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelConfig {

    private static final Logger log = LoggerFactory.getLogger(ModelConfig.class);

    /**
     * Requirement codes for validForRequirement; any value other than the two checked there leaves
     * the error list empty, so the call returns true.
     */
    public static final int REQUIREMENT_NOTHING = 0;
    public static final int REQUIREMENT_VALIDCFG = 1;
    public static final int REQUIREMENT_LICENSE_USTVA = 2;

    /**
     * Created on the first getInstance call and shared from then on, so every caller sees the same
     * properties and the same error list.
     */
    private static ModelConfig _instance = null;

    public static ModelConfig getInstance() {

	if (_instance == null)
	    _instance = new ModelConfig();
	return _instance;
    }

    /**
     * Resolves the default file name against the application directory and loads it into the
     * shared instance.
     */
    public static ModelConfig loadFromFile() throws Exception {

	File cfg_file = new File(AppPath.getAppPath(), "app.properties");
	return loadFromFile(cfg_file.getPath());
    }

    /**
     * Loads into the existing shared instance rather than a new one, so keys read by an earlier
     * load stay in memory unless the new file overrides them.
     */
    public static ModelConfig loadFromFile(String path) throws Exception {

	getInstance().load(path);
	return getInstance();
    }

    /**
     * _cfg holds the live, editable values. _cfg_org is the snapshot taken at the last load or
     * store, which reload copies back.
     */
    private Properties _cfg = new Properties();
    private Properties _cfg_org = new Properties();
    /**
     * Stays empty until load succeeds, so calling store first leaves FileWriter with an empty
     * path, which it cannot open.
     */
    private String _cfg_path = "";

    /**
     * Shared by every check; each full validation clears it before refilling it, so its contents
     * reflect only the most recent run.
     */
    private ErrorList _errors = new ErrorList();

    /**
     * Stays null if creating the coder failed. Passwords and PINs are then stored and returned as
     * plain text.
     */
    private PasswordCoder _pwdCoder = null;

    /**
     * Set only by the public valid(boolean) and reset at the end of the private valid, so it
     * affects a single run.
     */
    private boolean ignoreMissingLicence = false;

    private ModelConfig() {

	createPasswordCoderInstance();
    }

    /**
     * Discards unsaved edits by replacing the live values with the snapshot from the last load or
     * store.
     */
    public void reload() {

	copyProperties(_cfg_org, _cfg);
	clearErrors();
    }

    public void load(String path) throws Exception {

	log.debug("Einstellungen werden geladen: {}", path);

	File f = new File(path);
	// Creating an empty file first lets a first run load an empty set of settings instead of
	// failing on a missing file.
	if (!f.exists())
	    f.createNewFile();

	try (Reader fr = new FileReader(path)) {

	    _cfg.load(fr);
	    copyProperties(_cfg, _cfg_org);
	    // The path and the snapshot change only after the file has been read without error.
	    _cfg_path = path;
	}
	clearErrors();
    }

    private void copyProperties(Properties src, Properties dest) {

	// The destination is cleared first, so keys missing from the source are removed instead of
	// kept.
	dest.clear();
	for (String key : src.stringPropertyNames())
	    dest.setProperty(key, src.getProperty(key));
    }

    public void store() throws Exception {

	log.debug("Einstellungen werden gespeichert");

	try (Writer fw = new FileWriter(_cfg_path)) {

	    _cfg.store(fw, App.getName());
	    // The snapshot is refreshed only after a successful write, so a later reload returns to
	    // what is on disk.
	    copyProperties(_cfg, _cfg_org);
	}
	clearErrors();
    }

    public void setUStVAPath(String value) {

	// Values are trimmed before storage, so a null argument throws before anything is set. The
	// other string setters follow the same rule.
	_cfg.setProperty("ustva.path", value.trim());
    }

    public String getUStVAPath() {

	return _cfg.getProperty("ustva.path", "");
    }

    /**
     * canBeEmpty is true when UStVA is not the active module. An empty data path is then accepted
     * only if the backup path is also empty. Example: canBeEmpty true, path "", backup "X" gives
     * the empty-directory error.
     */
    private void checkUStVAPath(boolean canBeEmpty) {
	log.debug("Validation UStVAPath");

	if (getUStVAPath().isEmpty()) {
	    // The second operand reduces to !canBeEmpty || backup path set, because canBeEmpty is
	    // already true whenever it is evaluated.
	    if (!canBeEmpty || (canBeEmpty && !getUStVABackupPath().isEmpty())) {
		log.warn("Result: Verzeichnis für UStVa ist nicht angegeben");
		addError(Message.localize("directory.for.modul.is.empty.error",
			Message.localize("ustva.text")));
	    }

	} else {
	    File f = new File(getUStVAPath());
	    if (!f.exists()) {
		log.warn("Result: Angabe für UStVa ist kein gültiges Verzeichnis oder Netzlaufwerk ist nicht erreichbar");
		addError(Message.localize("directory.for.modul.not.found.error",
			Message.localize("ustva.text"),
			getUStVAPath()));
	    }
	}
    }

    public void setUStVABackupPath(String value) {

	_cfg.setProperty("backup.path", value.trim());
    }

    public String getUStVABackupPath() {

	return _cfg.getProperty("backup.path", "");
    }

    /**
     * Mirrors checkUStVAPath for the backup directory. An existing backup directory is also
     * rejected when its text equals the data path, compared as exact strings, so different
     * spellings of the same folder pass.
     */
    private void checkUStVABackupPath(boolean canBeEmpty) {
	log.debug("Validation UStVA BackupPath: {}", this.getUStVABackupPath());

	if (getUStVABackupPath().isEmpty()) {
	    if (!canBeEmpty || (canBeEmpty && !getUStVAPath().isEmpty())) {
		log.warn("Result: Sicherungsverzeichnis für UStVA ist nicht angegeben");
		addError(Message.localize("backup.directory.for.modul.is.empty.error",
			Message.localize("ustva.text")));
	    }

	} else {
	    File f = new File(getUStVABackupPath());
	    if (f.exists()) {
		if (getUStVABackupPath().equals(getUStVAPath())){
		    log.warn("Result: Der Pfad des Sicherungsverzeichnis für UStVA ist nicht unikat");
		    addError(Message.localize("data.and.backup.directory.for.modul.the.same.error",
			    Message.localize("ustva.text")));
		}
	    } else {
		log.warn("Result: Angabe des Sicherungsverzeichnis für UStVA ist kein gültiges Verzeichnis oder Netzlaufwerk ist nicht erreichbar");
		addError(Message.localize("backup.directory.for.modul.not.found.error",
			Message.localize("ustva.text"),
			getUStVABackupPath()));
	    }
	}
    }

    public void setElsterProxyUsed(boolean value) {

	// Flags are kept as "1" or "0". The getter treats any other value, including a missing key, as
	// false.
	if (value)
	    _cfg.setProperty("ustva.proxy.used", "1");
	else
	    _cfg.setProperty("ustva.proxy.used", "0");
    }

    public boolean isElsterProxyUsed() {

	String value = _cfg.getProperty("ustva.proxy.used", "");
	return value.equals("1");
    }

    public void setElsterProxyHost(String value) {

	// Host and port are kept as free text. The proxy check only tests that they are not empty, not
	// that the port is numeric.
	_cfg.setProperty("ustva.proxy.host", value.trim());
    }

    public String getElsterProxyHost() {

	return _cfg.getProperty("ustva.proxy.host", "");
    }

    public void setElsterProxyPort(String value) {

	_cfg.setProperty("ustva.proxy.port", value.trim());
    }

    public String getElsterProxyPort() {

	return _cfg.getProperty("ustva.proxy.port", "");
    }

    public void setElsterProxyAuth(boolean value) {

	if (value)
	    _cfg.setProperty("ustva.proxy.auth", "1");
	else
	    _cfg.setProperty("ustva.proxy.auth", "0");
    }

    public boolean isElsterProxyAuth() {

	String value = _cfg.getProperty("ustva.proxy.auth", "");
	return value.equals("1");
    }

    public void setElsterProxyUser(String value) {

	_cfg.setProperty("ustva.proxy.user", value.trim());
    }

    public String getElsterProxyUser() {

	return _cfg.getProperty("ustva.proxy.user", "");
    }

    public void setElsterProxyPwd(String value)
	    throws Exception {

	// The trimmed password is encoded before storage, and the getter decodes on read, so the file
	// never holds the form the caller passed in unless no coder exists.
	_cfg.setProperty("ustva.proxy.pwd", encodePassword(value.trim()));
    }

    public String getElsterProxyPwd() throws Exception {

	return decodePassword(_cfg.getProperty("ustva.proxy.pwd", ""));
    }

    /**
     * Copies all six fields of the proxy into the Elster keys. The password goes through the same
     * encoding as setElsterProxyPwd.
     */
    public void setElsterProxy(Proxy value)
	    throws Exception {

	setElsterProxyUsed(value.isWithProxy());
	setElsterProxyHost(value.getHost());
	setElsterProxyPort(value.getPort());
	setElsterProxyAuth(value.isWithAuthentication());
	setElsterProxyUser(value.getUser());
	setElsterProxyPwd(value.getPassword());
    }

    /**
     * Builds a new Proxy from the stored keys each time, so changes to the returned object do not
     * reach the settings until setElsterProxy is called.
     */
    public Proxy getElsterProxy() throws Exception {

	Proxy value = new Proxy();
	value.setWithProxy(isElsterProxyUsed());
	value.setHost(getElsterProxyHost());
	value.setPort(getElsterProxyPort());
	value.setWithAuthentication(isElsterProxyAuth());
	value.setUser(getElsterProxyUser());
	value.setPassword(getElsterProxyPwd());
	return value;
    }

    /**
     * Host and port are required only when the proxy flag is "1". Authentication user and password
     * are not checked.
     */
    private void checkElsterProxy() {
	log.debug("Validation ElsterProxy");

	if (isElsterProxyUsed()) {
	    if (getElsterProxyHost().isEmpty() || getElsterProxyPort().isEmpty()) {
		log.warn("Result: Es fehlen die Angaben für den Proxyserver Elster");
		addError(Message.localize("options.for.proxy.server.elster.missing.error"));
	    }
	}
    }

    public void setUpdateProxyUsed(boolean value) {

	if (value)
	    _cfg.setProperty("update.proxy.used", "1");
	else
	    _cfg.setProperty("update.proxy.used", "0");
    }

    public boolean isUpdateProxyUsed() {

	String value = _cfg.getProperty("update.proxy.used", "");
	return value.equals("1");
    }

    public void setUpdateProxyHost(String value) {

	_cfg.setProperty("update.proxy.host", value.trim());
    }

    public String getUpdateProxyHost() {

	return _cfg.getProperty("update.proxy.host", "");
    }

    public void setUpdateProxyPort(String value) {

	_cfg.setProperty("update.proxy.port", value.trim());
    }

    public String getUpdateProxyPort() {

	return _cfg.getProperty("update.proxy.port", "");
    }

    public void setUpdateProxyAuth(boolean value) {

	if (value)
	    _cfg.setProperty("update.proxy.auth", "1");
	else
	    _cfg.setProperty("update.proxy.auth", "0");
    }

    public boolean isUpdateProxyAuth() {

	String value = _cfg.getProperty("update.proxy.auth", "");
	return value.equals("1");
    }

    public void setUpdateProxyUser(String value) {

	_cfg.setProperty("update.proxy.user", value.trim());
    }

    public String getUpdateProxyUser() {

	return _cfg.getProperty("update.proxy.user", "");
    }

    public void setUpdateProxyPwd(String value)
	    throws Exception {

	_cfg.setProperty("update.proxy.pwd", encodePassword(value.trim()));
    }

    public String getUpdateProxyPwd() throws Exception {

	return decodePassword(_cfg.getProperty("update.proxy.pwd", ""));
    }

    /**
     * The update proxy uses its own "update.proxy.*" keys and the same encoding rules as the
     * Elster proxy.
     */
    public void setUpdateProxy(Proxy value) throws Exception {

	setUpdateProxyUsed(value.isWithProxy());
	setUpdateProxyHost(value.getHost());
	setUpdateProxyPort(value.getPort());
	setUpdateProxyAuth(value.isWithAuthentication());
	setUpdateProxyUser(value.getUser());
	setUpdateProxyPwd(value.getPassword());
    }

    public Proxy getUpdateProxy() throws Exception {

	Proxy value = new Proxy();
	value.setWithProxy(isUpdateProxyUsed());
	value.setHost(getUpdateProxyHost());
	value.setPort(getUpdateProxyPort());
	value.setWithAuthentication(isUpdateProxyAuth());
	value.setUser(getUpdateProxyUser());
	value.setPassword(getUpdateProxyPwd());
	return value;
    }

    private void checkUpdateProxy() {

	if (isUpdateProxyUsed()) {
	    log.debug("Validation UpdateProxy");

	    if (getUpdateProxyHost().isEmpty() || getUpdateProxyPort().isEmpty()) {
		log.warn("Result: Es fehlen die Angaben für den Proxyserver Update");
		addError(Message.localize("options.for.proxy.server.update.missing.error"));
	    }
	}
    }

    public void setTimeoutUpdate(String value) {
	// A blank value is stored as "0", which checkTimeoutUpdate then reports as invalid, since it
	// requires at least 1.
	if (StringUtils.isBlank(value)) {
	    value = "0";
	}
	_cfg.setProperty("update.timeout", value.trim());
    }

    public String getTimeoutUpdate() {
	// When the key is missing the timeout counts as "60", which passes the check.
	return _cfg.getProperty("update.timeout", "60");
    }

    /**
     * Accepts whole seconds from 1 to 999. Example: "0" or "-5" gives the invalid error, "1000"
     * the upper-limit error, and "abc" fails parsing and lands in the catch with the invalid
     * error. It only appends to the error list and does not clear it.
     */
    public void checkTimeoutUpdate() {
	log.debug("Validation TimeoutUpdate");

	try {
	    int timeout = Integer.parseInt(getTimeoutUpdate());
	    if (timeout < 1) {
		log.warn("Result: Ungültiges Zeitlimit beim Aktualisieren der Anwendung");
		addError(Message.localize("timeout.update.invalid.error"));
	    } else if (timeout > 999) {
		log.warn("Result: Das Zeitlimit beim Aktualisieren der Anwendung darf nicht größer als 999 Sekunden sein");
		addError(Message.localize("timeout.update.greater.than.999.error"));
	    }
	} catch (Exception e) {
	    log.warn("Result: Ungültiges Zeitlimit beim Aktualisieren der Anwendung");
	    addError(Message.localize("timeout.update.invalid.error"));
	}
    }
    /**
     * A blank value is stored as "0", which is also the value returned when the key is missing.
     */
    public void setDeleteAgeBackupFiles(String value) {
        if (StringUtils.isBlank(value)) {
	    value = "0";
	}
	_cfg.setProperty("backup.delete_age_files", value.trim());
    }

    public String getDeleteAgeBackupFiles() {
	return _cfg.getProperty("backup.delete_age_files", "0");
    }

    public void setMACUStVA(String value) {
	_cfg.setProperty("ustva.mac", value.trim());
    }

    public String getMACUStVA() {

	return _cfg.getProperty("ustva.mac", "");
    }

    /**
     * A licence key without a MAC is an error. A MAC given without a key is only tested against
     * WorkMac here, because the missing key is reported by checkLicenseKeyUStVA.
     */
    private void checkMACUStVA() {
	log.debug("Validation MACUStVA");

	if (!getLicenseKeyUStVA().isEmpty() && getMACUStVA().isEmpty()) {
	    log.warn("Result: MAC-Adresse für UStVA und ZM fehlt");
	    addError(Message.localize("mac.address.modul.ustva.zm.missing.error"));

	} else if (!getMACUStVA().isEmpty()) {
	    try {
		// A failure inside the MAC lookup becomes its own error message carrying the exception
		// text, not a wrong-MAC error.
		if (!isMacValid()) {
		    log.warn("Result: Physikalische Adresse (MAC-Adresse für UStVA und ZM) ist falsch");
		    addError(Message.localize("mac.address.modul.ustva.zm.is.wrong.error"));
		}
	    } catch (Exception e) {
		log.error("Fehler bei Überprüfung MAC-Adresse für UStVA und ZM", e);
		addError(Message.localize("mac.address.modul.ustva.zm.check.error", e.getMessage()));
	    }
	}
    }

    private boolean isMacValid() throws Exception {
	WorkMac oWrkMac = new WorkMac();
	String result = oWrkMac.checkMacAdress(getMACUStVA());
	// Only a result equal to "found", ignoring case, counts as valid. Any other result means
	// invalid.
	return "found".equalsIgnoreCase(result) ? true : false;
    }

    private void checkMAC() {

	checkMACUStVA();
    }

    public void setLicenseKeyUStVA(String value) {
	_cfg.setProperty("ustva.licensekey", value.trim());
    }

    public String getLicenseKeyUStVA() {

	return _cfg.getProperty("ustva.licensekey", "");
    }

    /**
     * Checks the stored MAC, the UStVA module name from AESEncrypt and the stored key together.
     * Exceptions are caught inside isLicenseKey and give false.
     */
    public boolean isLicenseKeyUStVAValid() {
	return isLicenseKey(getMACUStVA(), AESEncrypt.getModulUStVaBez(), getLicenseKeyUStVA());
    }

    /**
     * With ignoreMissingLicence set, an empty key yields only an INFO entry, so the run can still
     * pass validForRequirement(REQUIREMENT_VALIDCFG). When key and MAC are both empty, the
     * branches fall through to the full key check.
     */
    private void checkLicenseKeyUStVA() {
	log.debug("Validation LicenseKeyUStVA");

	if (this.ignoreMissingLicence && getLicenseKeyUStVA().isEmpty()) {
	    addInfo(Message.localize("licence.modul.ustva.zm.missing.error"));

	} else if (getLicenseKeyUStVA().isEmpty() && !getMACUStVA().isEmpty()) {
	    log.warn("Result: Lizenzschlüssel für UStVA und ZM fehlt");
	    addError(Message.localize("licence.modul.ustva.zm.missing.error"));

	} else if (!isLicenseKeyUStVAValid()) {
	    log.warn("Result: Lizenzschlüssel für UStVA und ZM ist ungültig");
	    addError(Message.localize("licence.modul.ustva.zm.invalid.error"));
	}
    }

    private void checkLicenseKey() {

	checkLicenseKeyUStVA();
    }

    public void clearErrors() {

        _errors.clear();
    }

    public ErrorList getErrors() {

        return _errors;
    }

    /**
     * The full check: paths for both modules, proxies, timeout, certificate, MAC and licence. It
     * returns true only when the list is empty, so even INFO entries make it false.
     */
    public boolean valid(boolean ignoreMissingLicence) throws Exception {

	this.ignoreMissingLicence = ignoreMissingLicence;
	return valid(true, false);
    }

    /**
     * Clears the list first so the result reflects only this run. With onlyCurrentModulPaths
     * false, both modules' paths are checked and the inactive one may stay empty.
     */
    private boolean valid(boolean testLicenseKey, boolean onlyCurrentModulPaths) throws Exception {

	clearErrors();

	// getActiveModul throws for a stored name that is not a Modul constant, which ends validation
	// with that exception.
	boolean isCurrentModul = getActiveModul() == Modul.USTVA;
	if (isCurrentModul || !onlyCurrentModulPaths) {
	    // canBeEmpty is the inverse of active: the active module must have both paths, and an
	    // inactive one may have neither but not just one.
	    checkUStVAPath(!isCurrentModul);
	    checkUStVABackupPath(!isCurrentModul);
	}
	isCurrentModul = getActiveModul() == Modul.ZM;
	if (getActiveModul() == Modul.ZM || !onlyCurrentModulPaths) {
	    checkZMPath(!isCurrentModul);
	    checkZMBackupPath(!isCurrentModul);
	}

	checkElsterProxy();
	checkUpdateProxy();
	checkTimeoutUpdate();

	checkCertificate();

	// Licence checks run only when requested, so requirement checks can test the MAC and key
	// separately without these messages.
	if (testLicenseKey) {
	    checkMAC();
	    checkLicenseKey();
	}

	this.ignoreMissingLicence = false;
	return _errors.isEmpty();
    }

    /**
     * Runs a reduced validation for the active module only and then replaces the detailed error
     * list with at most a few summary errors. This lets callers show one short reason per failed
     * requirement.
     */
    public boolean validForRequirement(int requirement) throws Exception {

	ErrorList localErrors = new ErrorList();

	if (requirement == REQUIREMENT_VALIDCFG) {

	    // For this requirement INFO entries are tolerated: the configuration passes when valid is
	    // true or when no entry has level ERROR.
	    boolean valid = valid(false, true) ? true : !_errors.hasErrorWith(ErrorLevel.ERROR);
	    if (!valid)
		localErrors.add(new ErrorInfo(ErrorLevel.ERROR, "check.requirement",
			Message.localize("options.incomplete.or.invalid.check.in.dialog")));

	} else if (requirement == REQUIREMENT_LICENSE_USTVA) {

	    // Unlike REQUIREMENT_VALIDCFG, this uses the raw result of valid, so INFO entries such as
	    // a missing certificate file also fail it.
	    if (!valid(false, true))
		localErrors.add(new ErrorInfo(ErrorLevel.ERROR, "check.requirement",
			Message.localize("options.incomplete.or.invalid.check.in.dialog")));

	    if (!isMacValid())
		localErrors.add(new ErrorInfo(ErrorLevel.ERROR, "check.requirement",
			Message.localize("valid.mac.address.error")));

	    if (!isLicenseKeyUStVAValid())
		localErrors.add(new ErrorInfo(ErrorLevel.ERROR, "check.requirement",
			Message.localize("valid.licence.modul.ustva.zm.error")));

	    // A certificate type other than "0" needs a path for the selected kind. An unknown type
	    // such as "4" returns an empty path and fails here.
	    if (isWithCertificate())
		if (StringUtils.isBlank(getCurrentCertificatePath())) {
		    localErrors.add(new ErrorInfo(ErrorLevel.ERROR, "check.requirement",
			    Message.localize("certificate.option.error")));
		}
	}

	// Detailed messages from valid and from the licence check are dropped, and only the summary
	// entries stay.
	clearErrors();
	_errors.addAll(localErrors);

	return _errors.isEmpty();
    }

    public void setNoWarnOnRealCase(boolean value) {

	if (value)
	    _cfg.setProperty("nowarn.realcase", "1");
	else
	    _cfg.setProperty("nowarn.realcase", "0");
    }

    public boolean isNoWarnOnRealCase() {

	String value = _cfg.getProperty("nowarn.realcase", "");
	return value.equals("1");
    }

    /**
     * Builds a date-dependent check value and hands it to AESEncrypt together with MAC, module and
     * key. Any exception is recorded as an error and reported as false.
     */
    private boolean isLicenseKey(String macAdresse, String modul, String licenseKey) {
	log.debug("isLicenseKey");
        GregorianCalendar cal = new GregorianCalendar();
	// A leading space is followed by year, 1-based month, day of month and day of week,
	// concatenated without zero padding. The text's length therefore varies with the date, but it
	// has at least eight characters, so the substrings below stay in range.
	String sCurDate = " " + cal.get(Calendar.YEAR) +
                               ((cal.get(Calendar.MONTH) + 1)) +
                                cal.get(Calendar.DAY_OF_MONTH) +
                                cal.get(Calendar.DAY_OF_WEEK);
	// The text is split after its second and fourth characters, and the three pieces are joined
	// with fixed letters in between and after.
	String sCrtKy = "c" + sCurDate.substring(0, 2) + "m" +
                              sCurDate.substring(2, 4) + "ag" +
                              sCurDate.substring(4, sCurDate.length()) +  "y#";

	try {
	    AESEncrypt oAESE = new AESEncrypt();
	    return oAESE.chkAESKey(macAdresse, modul, sCrtKy, licenseKey);

	} catch (Exception e) {
	    addError(Message.localize("licence.checking.error", modul, e.getMessage()));
	    log.error("Lizenzprüfung (MAC: " + macAdresse + "/Modul: " + modul + ")", e);
	}
	return false;
    }

    /*** Test ***/
    private boolean _useTestFiles = false;
    /**
     * Held only in memory and never written to the properties, so it resets on restart.
     */
    public void setUseTestFiles(boolean value) {

        _useTestFiles = value;
    }

    public boolean isUseTestFiles() {

        return _useTestFiles;
    }

    public String getUseTestFiles() {

        // Gives the flag in the same "1" form as the stored flags, with an empty string for false.
        return _useTestFiles ? "1" : "";
    }
    /*** End Test ***/

    private void createPasswordCoderInstance() {

	// A failure is only logged. The settings object is still created, and password methods fall
	// back to plain text.
	if (_pwdCoder == null) {
	    try {
		_pwdCoder = PasswordCoder.getStdInstance();

	    } catch (Exception e) {
		log.error("Couldn't create instance of PasswordCoder", e);
	    }
	}
    }

    /**
     * Without a coder the input is returned unchanged. A coder failure on encode or decode
     * propagates to the caller.
     */
    private String encodePassword(String password) throws Exception {

	String encodedPassword = password;
	if (_pwdCoder != null)
	    encodedPassword = _pwdCoder.encode(password);
	return encodedPassword;
    }

    private String decodePassword(String encryptedPassword) throws Exception {

	String password = encryptedPassword;
	if (_pwdCoder != null)
	    password = _pwdCoder.decode(encryptedPassword);
	return password;
    }

    public void setCertificateType(String value) {

	// Blank input means "0", no certificate. "1" is the computer file, "2" the stick and "3" the
	// card, as the branches in the getters below show.
	if (StringUtils.isBlank(value))
	    value = "0";
	_cfg.setProperty("cert.type", value.trim());
    }

    public String getCertificateType() {

	return _cfg.getProperty("cert.type", "0");
    }

    public void setCertificateComputerPath(String value) {

	_cfg.setProperty("cert.computer.path", value.trim());
    }

    public String getCertificateComputerPath() {

	return _cfg.getProperty("cert.computer.path", "");
    }

    public void setCertificateStickPath(String value) {

	_cfg.setProperty("cert.stick.path", value.trim());
    }

    public String getCertificateStickPath() {

	return _cfg.getProperty("cert.stick.path", "");
    }

    public void setCertificateCardPath(String value) {

	_cfg.setProperty("cert.card.path", value.trim());
    }

    public String getCertificateCardPath() {

	return _cfg.getProperty("cert.card.path", "");
    }

    public void setCertificateComputerPin(String value) throws Exception {

	_cfg.setProperty("cert.computer.pin", encodePassword(value.trim()));
    }

    public void setCertificateComputerPin(char[] value) throws Exception {

	// Turns the char array into a String and reuses the String overload, including its trimming
	// and encoding.
	setCertificateComputerPin(new String(value));
    }

    public String getCertificateComputerPin() throws Exception {

	return decodePassword(_cfg.getProperty("cert.computer.pin", ""));
    }

    public void setCertificateStickPin(String value) throws Exception {

	_cfg.setProperty("cert.stick.pin", encodePassword(value.trim()));
    }

    public void setCertificateStickPin(char[] value) throws Exception {

	setCertificateStickPin(new String(value));
    }

    public String getCertificateStickPin() throws Exception {

	return decodePassword(_cfg.getProperty("cert.stick.pin", ""));
    }

    public void setCertificateCardPin(String value) throws Exception {

	_cfg.setProperty("cert.card.pin", encodePassword(value.trim()));
    }

    public void setCertificateCardPin(char[] value) throws Exception {

	setCertificateCardPin(new String(value));
    }

    public String getCertificateCardPin() throws Exception {

	return decodePassword(_cfg.getProperty("cert.card.pin", ""));
    }

    /**
     * Selects the path stored for the current type. "0" and any unknown type give an empty string.
     */
    public String getCurrentCertificatePath() {

	String path = "";

	if ("0".equalsIgnoreCase(getCertificateType()))
	    path = "";
	else if ("1".equalsIgnoreCase(getCertificateType()))
	    path = getCertificateComputerPath();
	else if ("2".equalsIgnoreCase(getCertificateType()))
	    path = getCertificateStickPath();
	else if ("3".equalsIgnoreCase(getCertificateType()))
	    path = getCertificateCardPath();

	return path;
    }

    /**
     * Same selection as the path, but each PIN is decoded, so a coder failure throws here.
     */
    public String getCurrentCertificatePin() throws Exception {

	String pin = "";

	if ("0".equalsIgnoreCase(getCertificateType()))
	    pin = "";
	else if ("1".equalsIgnoreCase(getCertificateType()))
	    pin = getCertificateComputerPin();
	else if ("2".equalsIgnoreCase(getCertificateType()))
	    pin = getCertificateStickPin();
	else if ("3".equalsIgnoreCase(getCertificateType()))
	    pin = getCertificateCardPin();

	return pin;
    }

    public boolean isWithCertificate() {

	// True for every value except "0", including unknown types that have no path or PIN.
	return ("0".equalsIgnoreCase(getCertificateType()) ? false : true);
    }

    /**
     * Each known type runs its own check. An unknown type is only logged and adds no entry, so it
     * does not fail valid by itself.
     */
    private void checkCertificate() throws Exception {

	if ("0".equalsIgnoreCase(getCertificateType()))
	    log.debug("Validation certificate: none");
	else if ("1".equalsIgnoreCase(getCertificateType()))
	    checkCertificateComputer();
	else if ("2".equalsIgnoreCase(getCertificateType()))
	    checkCertificateStick();
	else if ("3".equalsIgnoreCase(getCertificateType()))
	    checkCertificateCard();
	else {
	    log.error("Validation certificate: unknown type {}", getCertificateType());
	}
    }

    private void checkCertificateComputer() throws Exception {
	log.debug("Validation certificate: computer");

	if (!getCertificateComputerPath().isEmpty()) {

	    File f = new File(getCertificateComputerPath());
	    // A missing certificate file is recorded as INFO, not ERROR.
	    if (!f.exists()) {
		log.warn("Result: Angabe für Zertifikat gemäß Computer ist keine gültige Datei oder ist nicht erreichbar");
		addInfo(Message.localize("certificate.on.computer.not.found.error"));
	    }
	}

	// A blank PIN is accepted. A set PIN must be 6 to 20 characters long. Example: "12345" has
	// length 5 and gives the error, "123456" passes.
	if (StringUtils.isNotBlank(getCertificateComputerPin())) {

	    int size = getCertificateComputerPin().length();
	    if (size > 20 || size < 6) {
		log.warn("Result: PIN gemäß Computer muss zwischen 6 und 20 Zeichen lang sein");
		addError(Message.localize("pin.computer.should.be.between.6.and.20.chars.error"));
	    }
	}
    }

    private void checkCertificateStick() throws Exception {
	log.debug("Validation certificate: stick");

	// With the without-DLL flag set, or a blank path, the file check is skipped.
	if (!isCertificateStickWithNoDll() && StringUtils.isNotBlank(getCertificateStickPath())) {

	    File f = new File(getCertificateStickPath());
	    if (!f.exists()) {
		log.warn("Result: Zertifikat gemäß Sicherheitsstick nicht verfügbar. Sicherheitsstick muss nur beim Senden verfügbar sein");
		addInfo(Message.localize("certificate.on.security.stick.not.found.error"));
	    }
	}

	if (StringUtils.isNotBlank(getCertificateStickPin())) {

	    int size = getCertificateStickPin().length();
	    if (size > 20 || size < 6) {
		log.warn("Result: PIN gemäß Sicherheitsstick muss zwischen 6 und 20 Zeichen lang sein");
		addError(Message.localize("pin.security.stick.should.be.between.6.and.20.chars.error"));
	    }
	}
    }

    private void checkCertificateCard() throws Exception {
	log.debug("Validation certificate: card");

	// Unlike the stick check, an all-space card path is not skipped and is checked as a file name.
	if (!isCertificateCardWithNoDll() && !getCertificateCardPath().isEmpty()) {

	    File f = new File(getCertificateCardPath());
	    if (!f.exists()) {
		log.warn("Result: Zertifikat gemäß Signaturkarte nicht verfügbar. Signaturkarte muss nur beim Senden verfügbar sein");
		addInfo(Message.localize("certificate.on.signature.card.not.found.error"));
	    }
	}

	if (StringUtils.isNotBlank(getCertificateCardPin())) {

	    int size = getCertificateCardPin().length();
	    if (size > 20 || size < 6) {
		log.warn("Result: PIN gemäß Signaturkarte muss zwischen 6 und 20 Zeichen lang sein");
		addError(Message.localize("pin.signature.card.should.be.between.6.and.20.chars.error"));
	    }
	}
    }

    private void addError(String message) {

	// Every validation entry uses the code "check.config". addInfo differs only in level, which
	// lets REQUIREMENT_VALIDCFG tolerate those entries.
	_errors.add(new ErrorInfo(ErrorLevel.ERROR, "check.config", message));
    }

    private void addInfo(String message) {

	_errors.add(new ErrorInfo(ErrorLevel.INFO, "check.config", message));
    }

    public void setLastDisplayedChangeHistoryVersion(String value) {

	_cfg.setProperty("last.displayed.change.history.version", value.trim());
    }

    public String getLastDisplayedChangeHistoryVersion() {

	return _cfg.getProperty("last.displayed.change.history.version", "");
    }

    public void setZMPath(String value) {

	_cfg.setProperty("zm.path", value.trim());
    }

    public String getZMPath() {

	return _cfg.getProperty("zm.path", "");
    }

    /**
     * Same rules as checkUStVAPath, applied to the ZM data path with the ZM backup path as its
     * partner.
     */
    private void checkZMPath(boolean canBeEmpty) {
	log.debug("Validation ZM Path");

	if (getZMPath().isEmpty()) {
	    if (!canBeEmpty || (canBeEmpty && !getZMBackupPath().isEmpty())) {
		log.warn("Result: Verzeichnis für Zusammenfassende Meldung ist nicht angegeben");
		addError(Message.localize("directory.for.modul.is.empty.error",
			Message.localize("zm.text")));
	    }

	} else {
	    File f = new File(getZMPath());
	    if (!f.exists()) {
		log.warn("Result: Angabe für Zusammenfassende Meldung ist kein gültiges Verzeichnis oder Netzlaufwerk ist nicht erreichbar");
		addError(Message.localize("directory.for.modul.not.found.error",
			Message.localize("zm.text"),
			getZMPath()));
	    }
	}
    }

    public void setZMBackupPath(String value) {

	_cfg.setProperty("zm.backup.path", value.trim());
    }

    public String getZMBackupPath() {

	return _cfg.getProperty("zm.backup.path", "");
    }

    /**
     * Same rules as checkUStVABackupPath for ZM, including the exact-text comparison against the
     * ZM data path.
     */
    private void checkZMBackupPath(boolean canBeEmpty) {
	log.debug("Validation ZM BackupPath: {}", this.getZMBackupPath());

	if (getZMBackupPath().isEmpty()) {
	    if (!canBeEmpty || (canBeEmpty && !getZMPath().isEmpty())) {
		log.warn("Result: Sicherungsverzeichnis für Zusammenfassende Meldung ist nicht angegeben");
		addError(Message.localize("backup.directory.for.modul.is.empty.error",
			Message.localize("zm.text")));
	    }

	} else {
	    File f = new File(getZMBackupPath());
	    if (f.exists()) {
		if (getZMBackupPath().equals(getZMPath())){
		    log.warn("Result: Der Pfad des Sicherungsverzeichnis für Zusammenfassende Meldung ist nicht unikat");
		    addError(Message.localize("data.and.backup.directory.for.modul.the.same.error",
			    Message.localize("zm.text")));
		}
	    } else {
		log.warn("Result: Angabe des Sicherungsverzeichnis für Zusammenfassende Meldung ist kein gültiges Verzeichnis oder Netzlaufwerk ist nicht erreichbar");
		addError(Message.localize("backup.directory.for.modul.not.found.error",
			Message.localize("zm.text"),
			getZMBackupPath()));
	    }
	}
    }

    public void setActiveModul(Modul value) {
	// Stores the enum constant name, which getActiveModul turns back with valueOf.
	_cfg.setProperty("active.modul", value.name());
    }

    public Modul getActiveModul() {
	String activeModul = _cfg.getProperty("active.modul", "");
	// A missing or empty value defaults to USTVA, so a fresh configuration treats UStVA as active.
	if (activeModul.isEmpty()) {
	    return Modul.USTVA;
	} else {
	    return Modul.valueOf(activeModul);
	}
    }

    public String getShowFileModus() {
	return _cfg.getProperty("show.file.modus", "desktop");
    }

    public boolean isCertificateStickWithNoDll() {
	// These flags are stored as "true"/"false", unlike the "1"/"0" flags. Only "true", ignoring
	// case, counts as set.
	return "true".equalsIgnoreCase(_cfg.getProperty("cert.stick.without.dll", ""));
    }

    public void setCertificateStickWithNoDll(boolean value) {
	_cfg.setProperty("cert.stick.without.dll", String.valueOf(value));
    }

    public boolean isCertificateCardWithNoDll() {
	return "true".equalsIgnoreCase(_cfg.getProperty("cert.card.without.dll", ""));
    }

    public void setCertificateCardWithNoDll(boolean value) {
	_cfg.setProperty("cert.card.without.dll", String.valueOf(value));
    }

    public boolean isIgnoreSpacesInInstallationPath() {
	// Without a default, getProperty gives null for a missing key, and the comparison then returns
	// false.
	return "true".equalsIgnoreCase(_cfg.getProperty("ignore.spaces.in.installation.path"));
    }

    public void setIgnoreSpacesInInstallationPath(boolean value) {
	_cfg.setProperty("ignore.spaces.in.installation.path", String.valueOf(value));
    }
}
