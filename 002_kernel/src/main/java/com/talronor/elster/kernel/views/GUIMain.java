/*
 * Main application window that lists the files of the active module and moves them between a
 * "files" list and a "to send" list. It then previews or sends the queued files, and writes
 * progress and errors into a read-only message area. Each file action runs between beginWork,
 * which clears the messages, checks the configuration and shows a wait cursor, and endWork, which
 * reloads both lists from ModelMain and resets the cursor. The window keeps the current module,
 * the two file lists and the configuration snapshot for the options dialog. ModelConfig is a
 * shared singleton that this window reads and stores when the module or the last shown change
 * history version changes.
 */
package com.talronor.elster.kernel.views;

import com.talronor.elster.basic.AppPath;
import com.talronor.elster.eric.Elster;
import com.talronor.elster.eric.taxnumber.TaxNumberGenerationController;
import com.talronor.elster.eric.taxnumber.TaxNumberGenerationView;
import com.talronor.elster.kernel.app.App;
import com.talronor.elster.kernel.enums.DirectInputUStXX;
import com.talronor.elster.kernel.enums.Modul;
import com.talronor.elster.kernel.helpers.EricHelper;
import com.talronor.elster.kernel.helpers.ExceptionHelper;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.helpers.GuiHelper;
import com.talronor.elster.kernel.helpers.MiscHelper;
import com.talronor.elster.kernel.helpers.TestDateHelper;
import com.talronor.elster.kernel.hints.HintToMessage;
import com.talronor.elster.kernel.models.ElsterFile;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.models.ModelMain;
import com.talronor.elster.kernel.parsers.XmlErrMsgParser;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.settings.UserSettings;
import com.talronor.elster.kernel.update2.AppUpdateHttp;
import com.talronor.elster.kernel.views.directinput.DirectInputController;
import com.talronor.elster.kernel.views.directinput.DirectInputModel;
import com.talronor.elster.kernel.views.directinput.GUIDirectInput;
import com.talronor.util.core.error.ErrorInfo;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIMain extends JFrame
{
  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger(GUIMain.class);
  /**
   * Second logger named "MESSAGE"; every text written to the message area is also logged here, so
   * the area's content can be traced in the logs.
   */
  private static final Logger logmsg = LoggerFactory.getLogger("MESSAGE");
  
  private JMenuBar  _menubar           = null;
  private JMenu     _menuFile          = null;
  private JMenuItem _menuFileExit      = null;
  private JMenu     _menuExtras        = null;
  private JMenuItem _menuExtrasGenTaxNo = null;
  private JMenuItem _menuExtrasShowBackupDir = null;
  private JMenuItem _menuExtrasConfig  = null;
  private JMenuItem _menuExtrasRunUpdate  = null;
  private JMenu     _menuModul         = null;
  private JRadioButtonMenuItem  _menuModulUStVA = null;
  private JRadioButtonMenuItem  _menuModulZM  = null;
  private JMenuItem _menuUStDV        = null;
  private JMenuItem _menuUStSV        = null;
  private JMenu     _menuDataPrivacyPolicy = null;
  private JMenuItem _menuDataPrivacyPolicyFromTaxOffice = null;
  private JMenuItem _menuEUDataPrivacyPolicyDsgvo = null;
  private JMenu _menuHelp = null;
  private JMenuItem _menuHelpContent = null;
  private JMenuItem _menuHelpInfo = null;
  private JMenu _menuSecurityStickHints = null;
  private JMenuItem _menuSecurityStickGDStarsign20190228 = null;
  
  private ButtonGroup     _modulGroup = null;
  private JLabel    _labelImgLogo      = null;
  private JLabel    _labelInfoModus    = null;
  private JLabel    _labelSteuerart    = null;
  private JButton   _btnAddSelFileToSend      = null;
  private JButton   _btnAddAllFilesToSend      = null;
  private JButton   _btnRemoveSelFileFromSend = null;
  private JButton   _btnRemoveAllFilesFromSend = null;
  private JButton   _btnRefreshFiles       = null;
  private JButton   _btnPreviewFiles         = null;
  private JButton   _btnSendFiles        = null;
  private JList<ElsterFile>     _listQueuedFiles         = null;
  private JList<ElsterFile>     _listFilesToSend         = null;
  private JTextArea  _textMessages       = null;
  private JScrollPane  _scrollSelectableFiles = null;
  private JScrollPane  _scrollFilesToSend = null;
  private JScrollPane _scrollMessages = null;
  private Image _imgLogo = null;
  
  /**
   * Snapshot of four configuration values taken before the options dialog opens; hasConfigChanged
   * compares the live configuration against it.
   */
  private Map<String,String> _memorizedOpts = new HashMap<String,String>(); 
  /**
   * Holds the queued and to-send file lists and the current module; the JLists are only views that
   * updateOnListChanges refills from it.
   */
  private ModelMain _model = new ModelMain();
  /**
   * Read in windowOpened, so it only has an effect if it is set before the frame is first shown.
   */
  private boolean _showConfigOnStart = false;
  
  /**
   * Timestamp format for the success message after a send, e.g. "05.03.2024 - 14:07:09".
   */
  private SimpleDateFormat _sdfDisplay = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
  
  /**
   * Builds the complete window at construction time; showing it is left to the caller.
   */
  public GUIMain()
  {
    super();
    initComponents();
  }
  
  /**
   * The build order matters: refreshDisplayForModul needs the module menu items from initMenu and
   * the tax-type label from initLogo, so it runs after both.
   */
  private void initComponents()
  {
    setTitle(App.getName());
    setResizable(false);
    setLayout(new MigLayout("wrap 1"));
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setSize(2*screenSize.width/3, 2*screenSize.height/3);
    GuiHelper.centerWindow(this);
    // Closing does nothing by itself; the listener routes the close through exitApp, which can ask
    // about deleting work files before the process ends.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
                      {
                        public void windowClosing(WindowEvent e)
                        {
                          exitApp();
                        }
                        public void windowOpened(WindowEvent e)
                        {
                          // The options dialog comes first, then the change history check, so a
                          // first start can be configured before the history PDF opens.
                          if (getShowConfigOnStart())
                          {
                            showConfig();
                          }
                          handleShowChangeHistory();
                        }
                      });
    initMenu();
    initLogo();
    initFileView();
    initMessageView();
    // Sets the tax-type heading and the enabled state of the direct-input menu items for the
    // module loaded by the model.
    refreshDisplayForModul(_model.getCurrentModul());
    GuiHelper.setWindowIcon(this);
  }

  /**
   * Builds the menu bar; each item only forwards to one of the show/exec methods below through a
   * lambda.
   */
  private void initMenu()
  {
    _menubar = new JMenuBar();
    _menuFile = new JMenu(Message.localize("file.menu"));
    _menuFileExit = new JMenuItem(Message.localize("quit.menu"));
    _menuFileExit.addActionListener(e -> exitApp());
    _menuFile.add(_menuFileExit);
    _menubar.add(_menuFile);
    _menuExtras = new JMenu(Message.localize("extras.menu"));
    _menuExtrasConfig = new JMenuItem(Message.localize("options.menu"));
    _menuExtrasConfig.addActionListener(e -> showConfig());
    _menuExtras.add(_menuExtrasConfig);
    _menuExtrasShowBackupDir = new JMenuItem(Message.localize("display.backup.directory.menu"));
    _menuExtrasShowBackupDir.addActionListener(e -> showBackupDir());
    _menuExtras.add(_menuExtrasShowBackupDir);
    _menuExtrasRunUpdate = new JMenuItem(Message.localize("update.menu", App.getName()));
    _menuExtrasRunUpdate.addActionListener(e -> runUpdate());
    _menuExtras.add(_menuExtrasRunUpdate);
    _menuExtrasGenTaxNo = new JMenuItem(Message.localize("generate.elster.tax.number.menu"));
    _menuExtrasGenTaxNo.addActionListener(e -> showGenTaxNo());
    _menuExtras.add(_menuExtrasGenTaxNo);
    _menubar.add(_menuExtras);
    _menuModul = new JMenu(Message.localize("modul.menu"));
    _modulGroup = new ButtonGroup();
    // The radio item for the model's current module starts selected; the ButtonGroup keeps the two
    // module items exclusive.
    _menuModulUStVA = new JRadioButtonMenuItem(Message.localize("ustva.menu"), Modul.USTVA == _model.getCurrentModul());
    _menuModulUStVA.addActionListener(e -> changeCurrentModulTo(Modul.USTVA));
    _menuModul.add(_menuModulUStVA);
    _modulGroup.add(_menuModulUStVA);
    _menuModulZM = new JRadioButtonMenuItem(Message.localize("zm.menu"), Modul.ZM == _model.getCurrentModul());
    _menuModulZM.addActionListener(e -> changeCurrentModulTo(Modul.ZM));
    _menuModul.add(_menuModulZM);
    _modulGroup.add(_menuModulZM);
    _menuModul.addSeparator();
    _menuUStDV = new JMenuItem(Message.localize("ustdv.menu"));
    _menuUStDV.addActionListener(e -> showDirectInput(DirectInputUStXX.USTDV));
    _menuModul.add(_menuUStDV);
    _menuUStSV = new JMenuItem(Message.localize("ustsv.menu"));
    _menuUStSV.addActionListener(e -> showDirectInput(DirectInputUStXX.USTSV));
    _menuModul.add(_menuUStSV);
    _menubar.add(_menuModul);
    _menuSecurityStickHints = new JMenu(Message.localize("security.stick.hint.menu"));
    _menubar.add(_menuSecurityStickHints);
    _menuSecurityStickGDStarsign20190228 = new JMenuItem(Message.localize("security.stick.gd.starsign.20190228.menu"));
    _menuSecurityStickGDStarsign20190228.addActionListener(e -> showHintSecurityStickGDStarsign20190228());
    _menuSecurityStickHints.add(_menuSecurityStickGDStarsign20190228);
    _menuDataPrivacyPolicy = new JMenu(Message.localize("data.privacy.policy.menu"));
    _menubar.add(_menuDataPrivacyPolicy);
    _menuDataPrivacyPolicyFromTaxOffice = new JMenuItem(Message.localize("data.privacy.policy.from.tax.office.menu"));
    _menuDataPrivacyPolicyFromTaxOffice.addActionListener(e -> showDataPrivacyPolicyFromTaxOffice());
    _menuEUDataPrivacyPolicyDsgvo = new JMenuItem(Message.localize("eu.data.privacy.policy.dsgvo.menu"));
    _menuEUDataPrivacyPolicyDsgvo.addActionListener(e -> showEUDataPrivacyPolicyDsgvo());
    _menuDataPrivacyPolicy.add(_menuEUDataPrivacyPolicyDsgvo);
    _menuDataPrivacyPolicy.add(_menuDataPrivacyPolicyFromTaxOffice);
    _menuHelp = new JMenu("Hilfe");
    _menuHelpContent = new JMenuItem(Message.localize("help.menu", App.getName()));
    _menuHelpContent.addActionListener(e -> showHelpContent());
    _menuHelp.add(_menuHelpContent);
    _menuHelpInfo = new JMenuItem(Message.localize("about.menu"));
    _menuHelpInfo.addActionListener(e -> showInfo());
    _menuHelp.add(_menuHelpInfo);
    _menubar.add(_menuHelp);
    setJMenuBar(_menubar);
  }
  
  private void initLogo()
  {
    JPanel panelImage = new JPanel(new MigLayout());
    try 
    { 
      // If the logo cannot be read, the error is only logged and the label stays without an icon,
      // so startup continues.
      _imgLogo = ImageIO.read(MiscHelper.getResourceURL("images/TalronorLogo.png")); 
    }
    catch (IOException e ) 
    {
      log.error("Loading Logo", e);
    }
    _labelImgLogo = new JLabel();
    if ( _imgLogo != null )
    {
      // The image is scaled to a fixed 377x54 pixels, whatever its source size.
      _labelImgLogo.setIcon(new ImageIcon(_imgLogo.getScaledInstance(377,54, Image.SCALE_SMOOTH)));
    }
    panelImage.add(_labelImgLogo, "w 85%");
    _labelInfoModus = new JLabel();
    updateModusInfo();
    panelImage.add(_labelInfoModus, "top, right, w 15%, wrap");
    _labelSteuerart = new JLabel("");
    // Bold 20pt heading whose text refreshDisplayForModul sets to the active tax type.
    _labelSteuerart.setFont(_labelSteuerart.getFont().deriveFont(Font.BOLD, 20.0f));
    panelImage.add(_labelSteuerart, "gaptop 10px, center, span");
    add(panelImage, "w 100%, h 10%");
  }
  
  private void initFileView()
  {
    // Three columns: the source list (40%), the move buttons (centered) and the target list (40%);
    // the middle row with the lists takes 80% of the height.
    JPanel panelFileView = new JPanel(new MigLayout("align 50%", "[40%][center][40%]", "[][80%][]"));
    panelFileView.setBorder(BorderFactory.createEtchedBorder());
    JPanel panelMoveFileButtons = new JPanel(new MigLayout("wrap 1", "[center]"));
    _listQueuedFiles = new JList<ElsterFile>();
    _listFilesToSend = new JList<ElsterFile>();
    _btnAddSelFileToSend = new JButton(Message.localize("add.selected.button"));
    _btnRemoveSelFileFromSend = new JButton(Message.localize("remove.selected.button"));
    _btnAddAllFilesToSend = new JButton(Message.localize("add.all.button"));
    _btnRemoveAllFilesFromSend = new JButton(Message.localize("remove.all.button"));
    _btnRefreshFiles = new JButton(Message.localize("refresh.button"));
    _btnPreviewFiles = new JButton(Message.localize("preview.button"));
    _btnSendFiles = new JButton(Message.localize("send.button"));
    _scrollSelectableFiles = new JScrollPane(_listQueuedFiles);
    _scrollFilesToSend = new JScrollPane(_listFilesToSend);
    _btnAddSelFileToSend.addActionListener(e -> addSelFileToSend());
    _btnAddAllFilesToSend.addActionListener(e -> addAllFilesToSend());
    _btnRemoveSelFileFromSend.addActionListener(e -> removeSelFileFromSend());
    _btnRemoveAllFilesFromSend.addActionListener(e -> removeAllFilesFromSend());
    _btnRefreshFiles.addActionListener(e -> refreshFileList());
    _btnSendFiles.addActionListener(e -> execSendFiles());
    if (_btnPreviewFiles != null)
    {
      _btnPreviewFiles.addActionListener(e -> execPreview());
    }
    panelMoveFileButtons.add(_btnAddSelFileToSend, "w 80%");
    panelMoveFileButtons.add(_btnRemoveSelFileFromSend, "w 80%");
    panelMoveFileButtons.add(_btnAddAllFilesToSend, "w 80%");
    panelMoveFileButtons.add(_btnRemoveAllFilesFromSend, "w 80%");
    panelFileView.add(new JLabel("Dateien"));
    panelFileView.add(new JLabel("Senden"), "skip, wrap");
    panelFileView.add(_scrollSelectableFiles, "h 90%, w 90%");
    panelFileView.add(panelMoveFileButtons);
    panelFileView.add(_scrollFilesToSend, "h 90%, w 90%, wrap");
    panelFileView.add(_btnRefreshFiles);
    if (_btnPreviewFiles == null)
    {
      panelFileView.add(_btnSendFiles,"skip");
    }
    else
    {
      panelFileView.add(_btnPreviewFiles,"skip, split 2");
      panelFileView.add(_btnSendFiles);
    }
    add(panelFileView, "w 100%, h 50%");
    // The startup load only runs when the configuration is already valid, so a first start with no
    // settings raises no error dialog here; exceptions are just logged.
    try
    {
      if (ModelConfig.getInstance().validForRequirement(ModelConfig.REQUIREMENT_VALIDCFG))
      {
        refreshFileList();
      }
    }
    catch (Exception e)
    {
      log.error("initial reading of file list", e);
    }
  }
  
  /**
   * This runs after initFileView, so the initial refreshFileList runs before the text area exists
   * and before the model has it; addMessage and clearMessage skip a null area.
   */
  private void initMessageView()
  {
    JPanel panelMessageView = new JPanel(new MigLayout());
    panelMessageView.add(new JLabel(Message.localize("messages.label")), "wrap");
    _textMessages = new JTextArea("");
    _textMessages.setEditable(false);
    // Hands the text area to the model so that it can write progress lines into it as well.
    _model.setProgessMsg(_textMessages);
    _scrollMessages = new JScrollPane(_textMessages);
    panelMessageView.add(_scrollMessages, "w 100%, h 100%");
    add(panelMessageView, "w 100%, h 35%");
  }
  
  /**
   * deleteTempFiles may show a yes/no question; the process ends with status 0 whatever the
   * answer.
   */
  private void exitApp()
  {
    log.debug("Beenden Anwendung ...");
    deleteTempFiles();
    dispose();
    System.exit(0);
  }
  
  /**
   * setModal(true) before setVisible makes the call block until the backup view is closed.
   */
  private void showBackupDir()
  {
    GUIShowBackup view = new GUIShowBackup();
    view.setModal(true);
    view.setVisible(true);
  }
  
  /**
   * The options are saved before the dialog opens; the file list is reloaded only when a path, the
   * test-file setting or the certificate type differs afterwards.
   */
  private void showConfig()
  {
    try
    {
      memorizeConfig();
      GUIConfig configView = new GUIConfig();
      configView.setVisible(true);
      // This check runs right after setVisible returns, so it only sees the user's edits if that
      // call blocks until the dialog is closed.
      if (hasConfigChanged())
      {
        updateModusInfo();
        refreshFileList();
      }
    }
    catch (Exception e)
    {
      log.error("Showing of config view", e);
      JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * try-with-resources closes the Elster instance after the controller loop returns or throws;
   * failures, including when getting the instance, are logged and shown in a dialog.
   */
  private void showGenTaxNo()
  {
    try (Elster elster = EricHelper.getElster())
    {
      TaxNumberGenerationView view = new TaxNumberGenerationView(this);
      GuiHelper.centerWindow(view);
      GuiHelper.setWindowIcon(view);
      TaxNumberGenerationController controller = new TaxNumberGenerationController(view, elster);
      controller.loop();
    }
    catch (Exception e)
    {
      log.error("Showing of generating tax number view", e);
      JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Starts the updater with origin MENU; the first constructor argument is passed as null.
   */
  private void runUpdate()
  {
    AppUpdateHttp updater = new AppUpdateHttp(null, AppUpdateHttp.Origin.MENU);
    updater.execute();
  }
  
  /**
   * Builds an HTML string so that a JLabel in the dialog shows headings and line breaks; the
   * version texts come from App and the running JVM.
   */
  private void showInfo()
  {
    StringBuilder strInfo = new StringBuilder();
    strInfo.append("<html><body>");
    strInfo.append("<h2>").append(App.getName()).append("</h2>");
    strInfo.append("<br /><p>").append(Message.localize("version.text"));
    strInfo.append(' ').append(App.getVersion()).append("</p>");
    LocalDate now = LocalDate.now();
    strInfo.append("<br /><p>").append(Message.localize("copyright.text", "2012", String.valueOf(now.getYear())));
    strInfo.append("<br />").append(Message.localize("company.text")).append("</p>");
    strInfo.append("<br /><p>").append(Message.localize("java.version.text")).append(' ');
    strInfo.append(System.getProperty("java.version"));
    // The bit width is added only when the sun.arch.data.model property is not "unknown", e.g.
    // "17.0.2   64-bit".
    if (!System.getProperty("sun.arch.data.model").equalsIgnoreCase("unknown"))
    {
      strInfo.append("&nbsp;&nbsp;&nbsp;");
      strInfo.append(System.getProperty("sun.arch.data.model")).append("-bit");
    }
    strInfo.append("</p>");
    strInfo.append("<br /><p>").append(Message.localize("eric.version.text"));
    strInfo.append(' ').append(App.getERiCVersion()).append("</p>");
    strInfo.append("<br /></body></html>");
    JLabel labelInfo = new JLabel(strInfo.toString());
    JOptionPane.showMessageDialog(this, labelInfo, this.getTitle(), JOptionPane.PLAIN_MESSAGE);  
  }
  
  /**
   * The model's list is cleared before the configuration check, so with an invalid configuration
   * both lists end up empty once endWork refreshes them.
   */
  private void refreshFileList()
  {
    _model.clearFileList();
    if (beginWork(ModelConfig.REQUIREMENT_VALIDCFG))
    {
      _model.refreshFileList();
    }
    endWork();
  }
  
  /**
   * Refills both JLists from the model and enables Preview and Send only while the to-send list
   * has at least one entry.
   */
  private void updateOnListChanges()
  {
    _listQueuedFiles.setListData(_model.getFilesQueued());
    _listFilesToSend.setListData(_model.getFilesToSend());
    if (!_model.getFilesToSend().isEmpty())
    {
      if ( _btnPreviewFiles != null )
      {
        _btnPreviewFiles.setEnabled(true);
      }
      _btnSendFiles.setEnabled(true);
    }
    else
    {
      if ( _btnPreviewFiles != null )
      {
        _btnPreviewFiles.setEnabled(false);
      }
      _btnSendFiles.setEnabled(false);
    }
  }
  
  /**
   * Copies the JList model into a new list, so the move and send loops work on a fixed snapshot;
   * each entry is cast to ElsterFile.
   */
  private List<ElsterFile> entriesOfJList(JList<?> component)
  {
    List<ElsterFile> entries = new ArrayList<>();
    for(int i = 0; i < component.getModel().getSize(); i++)
    {
        entries.add((ElsterFile) component.getModel().getElementAt(i));
    }
    return entries;
  }
  
  /**
   * A warning is shown and nothing else happens when no queued file is selected; beginWork and
   * endWork only run when there is a selection.
   */
  private void addSelFileToSend()
  {
    if (_listQueuedFiles.getSelectedValuesList().isEmpty())
    {
      JOptionPane.showMessageDialog(this, Message.localize("make.choice.text"), this.getTitle(), JOptionPane.PLAIN_MESSAGE);
    }
    else
    {
      if (beginWork(ModelConfig.REQUIREMENT_VALIDCFG))
      {
        // The test-date notice and the header message appear once per batch, before any file is
        // processed.
        TestDateHelper.showInfoTestDateInUseIfActive(this);
        addMessage(Message.localize("preparation.and.validation.of.data.message"));
        for(ElsterFile entry : _listQueuedFiles.getSelectedValuesList())
        {
          addFileToSend(entry);
        }
      }
      endWork();
    }
  }
  
  /**
   * Same as addSelFileToSend, but for every queued entry and with no selection check; an empty
   * list just leads to a refresh.
   */
  private void addAllFilesToSend()
  {
    if (beginWork(ModelConfig.REQUIREMENT_VALIDCFG))
    {
      TestDateHelper.showInfoTestDateInUseIfActive(this);
      addMessage(Message.localize("preparation.and.validation.of.data.message"));
      for(ElsterFile entry : entriesOfJList(_listQueuedFiles))
      {
        addFileToSend(entry);
      }
    }
    endWork();
  }
  
  /**
   * Validates and moves one file into the to-send list; a failure is reported for that file only,
   * so a batch loop goes on with the next one.
   */
  private void addFileToSend(ElsterFile file)
  {
    if (file != null)
    {
      try
      {
        // Files already in the target XML format only trigger an information message and dialog;
        // they are still moved on the next line.
        if ( file.isAlreadyElsterXml() )
        {
          String msg = Message.localize("file.already.in.elster.xml.format.text", file.getFullPath()); 
          addMessage(msg);
          JOptionPane.showMessageDialog(this, msg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
        // Any Exception from the move is caught below, the file stays queued, and the success
        // message is skipped.
        _model.moveToFilesToSend(file);
        addMessage(Message.localize("file.ok.message", file.getFullPath()));
      }
      catch (Exception e)
      {
        // The error text is rewritten by XmlErrMsgParser against the generated XML file's path
        // before it is logged, shown in the message area and in a dialog.
        String preparedMessage = XmlErrMsgParser.processMessage(e.getMessage(), file.getFullPathOfElsterXmlFile());
        StringBuilder sb = new StringBuilder(preparedMessage);
        sb.append('\n').append(Message.localize("filename.message", file.getFullPathOfElsterXmlFile()));
        log.error("addSelFileToSend("+file.getMainFileName()+")",e);
        log.error(" >Aufbereitete Meldung:\n{}", sb);
        addErrMessage(file.getFullPath(), preparedMessage);
        JOptionPane.showMessageDialog(this, sb.toString(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
      catch (Throwable t)
      {
        // Catches non-Exception throwables (Errors) as well, so a single file cannot end the
        // batch; only a dialog is shown, and the message area gets no entry.
        log.error("addSelFileToSend("+file.getMainFileName()+")",t);
        JOptionPane.showMessageDialog(this, 
                                      Message.localize("text.error", ExceptionHelper.prepareMessage(t)), 
                                      this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  /**
   * Moves the selected to-send entries back to the queued list; shows a hint if nothing is
   * selected.
   */
  private void removeSelFileFromSend()
  {
    if (_listFilesToSend.getSelectedValuesList().isEmpty())
    {
      JOptionPane.showMessageDialog(this, Message.localize("make.choice.text"), this.getTitle(), JOptionPane.PLAIN_MESSAGE);
    }
    else
    {
      if (beginWork(ModelConfig.REQUIREMENT_VALIDCFG))
      {
        for(ElsterFile entry : _listFilesToSend.getSelectedValuesList())
        {
          addFileToQueued(entry);
        }
      }
      endWork();
    }
  }
  
  /**
   * Moves every to-send entry back to the queued list; with an empty list only the lists are
   * refreshed.
   */
  private void removeAllFilesFromSend()
  {
    if (beginWork(ModelConfig.REQUIREMENT_VALIDCFG))
    {
      for(ElsterFile entry : entriesOfJList(_listFilesToSend))
      {
        addFileToQueued(entry);
      }
    }
    endWork();
  }
  
  /**
   * On failure the file keeps its place, and the error goes to the message area, the log and a
   * dialog with the file path added.
   */
  private void addFileToQueued(ElsterFile file)
  {
    if (file != null)
    {
      try
      {
        _model.moveToFilesToQueued(file);
        addMessage(Message.localize("file.ok.message", file.getFullPath()));
      }
      catch (Exception e)
      {
        addErrMessage(file.getFullPath(), e);
        log.error("addFileToQueued("+file.getMainFileName()+")",e);
        StringBuilder sb = new StringBuilder(e.getMessage());
        sb.append('\n').append(Message.localize("filename.message", file.getFullPath()));
        JOptionPane.showMessageDialog(this, sb.toString(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  /**
   * The privacy notice must be confirmed in the user settings before anything happens; the return
   * leaves the message area and the cursor untouched.
   */
  private void execSendFiles()
  {
    if (!UserSettings.load().isDsgvoInfoLetterConfirmed())
    {
      JOptionPane.showMessageDialog(this, Message.localize("error.dsgvo.must.be.confirmed.before.sending"), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // This passes the literal requirement 2 to beginWork, unlike the REQUIREMENT_VALIDCFG used by
    // the other actions.
    if (beginWork(2))
    {
      TestDateHelper.showInfoTestDateInUseIfActive(this);
      addMessage(Message.localize("validation.and.send.of.data.to.tax.office.message"));
      // A selection limits sending to the selected entries; with nothing selected, every entry in
      // the to-send list is sent.
      if (!_listFilesToSend.getSelectedValuesList().isEmpty())
      {
        for(ElsterFile entry : _listFilesToSend.getSelectedValuesList())
        {
          sendFile(entry);
        }
      }
      else
      {
        for(ElsterFile entry : entriesOfJList(_listFilesToSend))
        {
          sendFile(entry);
        }
      }
    }
    endWork();
  }
  
  /**
   * Asks for confirmation, sends one file, and reports the result; each file's errors are caught
   * here so that a batch goes on with the next file.
   */
  private void sendFile(ElsterFile file)
  {
    if (file != null)
    {
      try
      {
        boolean execSend = false;
        // Real cases are sent without asking only when the no-warning option is set; test cases
        // always need an explicit Yes.
        if (file.isEchtfall())
        {
          // Echtfälle brauchen eine Bestätigung, außer die Warnung ist abgeschaltet
          if (ModelConfig.getInstance().isNoWarnOnRealCase())
          {
            execSend = true;
          }
          else
          {
            String msg = Message.localize("send.real.case.ask", file.toString());
            int rc = JOptionPane.showConfirmDialog(this, msg, this.getTitle(), JOptionPane.YES_NO_OPTION);
            if (rc == JOptionPane.YES_OPTION)
            {
              execSend = true;
            }
          }
        }
        else
        {
          String msg = Message.localize("send.test.case.ask", file.getFullPathOfElsterXmlFile());
          int rc = JOptionPane.showConfirmDialog(this, msg, this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
          if (rc == JOptionPane.YES_OPTION)
          {
            execSend = true;
          }
        }
        // The file name is logged before the branch, so the message area names the file whether it
        // is sent or skipped.
        addMessage(Message.localize("filename.message", file.getFullPathOfElsterXmlFile()));
        if (execSend)
        {
          _model.sendFile(file);
          addMessage(Message.localize("transfer.successful.moved.to.backup.message", _sdfDisplay.format(new Date())));
          String info = file.getInfoFromElsterResult();
          // The server info is wrapped at blanks after about 200 characters before it appears in
          // the message area and the dialog.
          info = makeLineBreaksInText(info, 200);
          if (StringUtils.isNotBlank(info))
          {
            addMessage(info);
            JOptionPane.showMessageDialog(this, info, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
          }
          // Own try block, so a failure to open the result PDF gets its own error dialog and is
          // not reported as a failed send.
          try
          {
            displayProtocolInfo();
            file.showResultAsPDF();
          }
          catch (Exception e)
          {
            log.error("Anzeige Protokoll-PDF", e);
            JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Message.localize("display.protocol.error.title"), JOptionPane.ERROR_MESSAGE);
          }
        }
        else
        {
          addMessage(Message.localize("no.transfer.message"));
        }
        addMessage("---");
      }
      catch (Exception e)
      {
        log.error("sendFile("+file.getMainFileName()+")",e);
        addErrMessage(file.getFullPathOfElsterXmlFile(), e);
        HintToMessage withHint = new HintToMessage(e.getMessage());
        StringBuilder sb = new StringBuilder(withHint.getMessage());
        sb.append('\n').append(Message.localize("filename.message", file.getFullPathOfElsterXmlFile()));
        JOptionPane.showMessageDialog(this, sb.toString(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
        withHint.showHints(this, this.getTitle());
      }
      catch (Throwable t)
      {
        log.error("sendFile("+file.getMainFileName()+")",t);
        JOptionPane.showMessageDialog(this, ExceptionHelper.prepareMessage(t), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  /**
   * Public entry point that reports an exception through its message text.
   */
  public void addErrMessage(String filename, Exception e)
  {
    addErrMessage(filename, e.getMessage());
  }
  
  /**
   * Frames an error with separator lines and the file name, e.g. a line of '=', "filename" line,
   * "error" line, a line of '='.
   */
  private void addErrMessage(String filename, String message)
  {
    addMessage("===================================");
    addMessage(Message.localize("filename.message", filename));
    // A message that already ends with a newline goes through addMessagePart, so no empty line
    // comes before the closing separator.
    if ( message.endsWith("\n") )
    {
      // Meldungstext endet bereits mit einer Newline, deshalb hier keine Newline mehr ausgeben
      addMessagePart(Message.localize("error.message", message));
    }
    else
    {
      addMessage(Message.localize("error.message", message));
    }
    addMessage("===================================");
  }
  
  /**
   * Lowest level of output: it logs the text to the MESSAGE logger and appends it unchanged, with
   * no newline added.
   */
  private void addMessagePart(String message)
  {
    if ( _textMessages != null )
    {
      logmsg.info(message);
      _textMessages.append(message);
    }
  }
  
  /**
   * Adds one line; the newline is appended here, so callers pass text without it.
   */
  public void addMessage(String message)
  {
    if ( _textMessages != null )
    {
      addMessagePart(message + "\n");
    }
  }
  
  /**
   * setText(null) empties the text area; it is called by beginWork at the start of each action.
   */
  public void clearMessage()
  {
    if ( _textMessages != null )
    {
      log.info("ProgressMessage: Geleert!");
      _textMessages.setText(null);
    }
  }
  
  private boolean beginWork(int requires)
  {
    return beginWork(requires, true);
  }
  
  /**
   * Returns true only when the configuration meets the requirement; callers run their work only
   * then, but call endWork either way.
   */
  private boolean beginWork(int requires, boolean initMsg)
  {
    if (initMsg)
    {
      clearMessage();
    }
    try
    {
      ModelConfig cfg = ModelConfig.getInstance();
      if (!cfg.validForRequirement(requires))
      {
        StringBuilder sb = new StringBuilder();
        // Each configuration error becomes its own line with a " - " prefix inside the localized
        // error dialog.
        for (ErrorInfo msg : cfg.getErrors())
        {
          sb.append("\n - ").append(msg.getMessage());
        }
        JOptionPane.showMessageDialog(this, 
                                      Message.localize("function.requires.error", sb.toString()), 
                                      this.getTitle(), 
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // The wait cursor is set on the root pane and stays until endWork resets it.
      this.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      return true;
    }
    catch (Exception e)
    {
      log.error("beginWork", e);
      JOptionPane.showMessageDialog(this, e.getMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }
  
  private void endWork()
  {
    endWork(true);
  }
  
  /**
   * With updateList true, the JLists are refilled from the model before the cursor goes back to
   * normal; the no-argument form always does this.
   */
  private void endWork(boolean updateList)
  {
    if ( updateList )
    {
      updateOnListChanges();
    }
    this.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
  
  public void setShowConfigOnStart(boolean value)
  {
    _showConfigOnStart = value;
  }
  
  public boolean getShowConfigOnStart()
  {
    return _showConfigOnStart;
  }
  
  /**
   * Clears the snapshot first, so each opening of the options dialog compares only against the
   * values from just before it.
   */
  private void memorizeConfig()
  {
    ModelConfig cfg = ModelConfig.getInstance();
    _memorizedOpts.clear();
    _memorizedOpts.put("ustva.path", cfg.getUStVAPath());
    _memorizedOpts.put("zm.path", cfg.getZMPath());
    _memorizedOpts.put("testfiles", cfg.getUseTestFiles());
    _memorizedOpts.put("cert.type", cfg.getCertificateType());
  }
  
  /**
   * Compares the four stored values with the live configuration and returns true at the first
   * difference.
   */
  private boolean hasConfigChanged()
  {
    ModelConfig cfg = ModelConfig.getInstance();
    if (!cfg.getUStVAPath().equals(_memorizedOpts.get("ustva.path")))
    {
      return true;
    }
    if (!cfg.getZMPath().equals(_memorizedOpts.get("zm.path")))
    {
      return true;
    }
    if (!cfg.getUseTestFiles().equals(_memorizedOpts.get("testfiles")))
    {
      return true;
    }
    if (!cfg.getCertificateType().equals(_memorizedOpts.get("cert.type")))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Preview needs an explicit selection in the to-send list; unlike sending, there is no fallback
   * to all entries.
   */
  private void execPreview()
  {
    if (_listFilesToSend.getSelectedValuesList().isEmpty())
    {
      JOptionPane.showMessageDialog(this, Message.localize("make.choice.text"), this.getTitle(), JOptionPane.PLAIN_MESSAGE);
    }
    else
    {
      if (beginWork(ModelConfig.REQUIREMENT_VALIDCFG))
      {
        displayProtocolInfo();
        for(ElsterFile entry : _listFilesToSend.getSelectedValuesList())
        {
          previewFile(entry);
        }
      }
      endWork();
    }
  }
  
  /**
   * Shows a PDF preview of one file; errors are caught per file so the remaining selected files
   * are still previewed.
   */
  private void previewFile(ElsterFile file)
  {
    try
    {
      log.debug("PDF-Vorschau für {}", file.getElsterXmlFileName());
      file.showPreview();
    }
    catch (Exception e)
    {
      addErrMessage(file.getFullPath(), e);
      log.error("previewFile("+file.getElsterXmlFileName()+")",e);
      StringBuilder sb = new StringBuilder(e.getMessage()).
                              append("\nDatei: ").
                              append(file.getFullPathOfElsterXmlFile());
      JOptionPane.showMessageDialog(this, sb.toString(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
    }
    catch (Throwable t)
    {
      log.error("previewFile("+file.getElsterXmlFileName()+")",t);
      JOptionPane.showMessageDialog(this, 
                                    Message.localize("text.error", ExceptionHelper.prepareMessage(t)), 
                                    this.getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Shows the test or normal mode label from the configuration; it does nothing before initLogo
   * has created the label.
   */
  private void updateModusInfo()
  {
    if ( _labelInfoModus != null )
    {
      if ( ModelConfig.getInstance().isUseTestFiles() )
      {
        _labelInfoModus.setText(Message.localize("status.test.mode"));
      }
      else
      {
        _labelInfoModus.setText(Message.localize("status.normal.mode"));
      }
    }
  }
  
  private void showHelpContent()
  {
    File help = new File(AppPath.getAppPath(), "Talronor eConnect Handbuch.pdf");
    showFile(help);
  }
  
  /**
   * Opens the change history when no version is stored yet or when the stored one differs from the
   * running version, ignoring case.
   */
  protected void handleShowChangeHistory()
  {
    boolean updateLastDisplayedChangeHistoryVersion = false;
    ModelConfig cfg = ModelConfig.getInstance();
    if (cfg.getLastDisplayedChangeHistoryVersion().isEmpty())
    {
      updateLastDisplayedChangeHistoryVersion = true;
      showChangeHistory();
    }
    else if (!App.getVersion().equalsIgnoreCase(cfg.getLastDisplayedChangeHistoryVersion()))
    {
      updateLastDisplayedChangeHistoryVersion = true;
      showChangeHistory();
    }
    // The version is stored only after the PDF was opened; if storing fails, the history opens
    // again on the next start.
    if (updateLastDisplayedChangeHistoryVersion)
    {
      cfg.setLastDisplayedChangeHistoryVersion(App.getVersion());
      try
      {
        cfg.store();
      }
      catch (Exception e)
      {
        log.error("Speicherung Einstellungen (letzte Version Änderungshistorie)", e);
        JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  /**
   * Opens the version-information PDF from the application directory.
   */
  private void showChangeHistory()
  {
    File changeHistory = new File(AppPath.getAppPath(), "Talronor eConnect VersionsInformation.pdf");
    showFile(changeHistory);
  }
  
  /**
   * Opens the file in the desktop's default program; any failure, such as a missing file, is
   * logged and shown as an error dialog.
   */
  private void showFile(File file)
  {
    log.debug("showFile({})", file.getAbsolutePath());
    try
    {
      FileHelper.showFileInStandardApplication(file);
    }
    catch (Exception e)
    {
      log.error("Öffnen im Standardprogramm: "+file, e);
      JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Does nothing if the module is unchanged; otherwise the steps run in a fixed order: offer to
   * delete work files, update the display, switch the model, persist, reload.
   */
  private void changeCurrentModulTo(Modul newModul)
  {
    if (_model.getCurrentModul() != newModul)
    {
      // Runs while the model still holds the old module's to-send list, because that list decides
      // whether the deletion question is asked.
      deleteTempFiles();
      refreshDisplayForModul(newModul);
      _model.setCurrentModul(newModul);
      ModelConfig cfg = ModelConfig.getInstance();
      cfg.setActiveModul(newModul);
      // A failed save is only reported; the module stays switched in memory and the file list is
      // still reloaded.
      try
      {
        cfg.store();
      }
      catch (Exception e)
      {
        log.error("Speicherung aktives Modul", e);
        JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
      refreshFileList();
    }
  }
  
  private void refreshDisplayForModul(Modul modul)
  {
    switch (modul)
    {
    case ZM:
      _labelSteuerart.setText(Message.localize("zm.text"));
      break;
    // Every module other than ZM shows the USt VA heading.
    default:
      _labelSteuerart.setText(Message.localize("ustva.text"));
    }
    // The UStDV and UStSV direct-input items are enabled only in the USTVA module.
    _menuUStDV.setEnabled(Modul.USTVA == modul);
    _menuUStSV.setEnabled(Modul.USTVA == modul);
  }
  
  /**
   * Asks only when files are waiting to be sent; a Yes deletes work files in both the USt VA and
   * the ZM directories, whatever the module.
   */
  private void deleteTempFiles()
  {
    if (!_model.getFilesToSend().isEmpty())
    {
      int rc = JOptionPane.showConfirmDialog(this, Message.localize("delete.temp.transfer.files.question"), this.getTitle(), JOptionPane.YES_NO_OPTION);
      if (rc == JOptionPane.YES_OPTION)
      {
        FileHelper.deleteWorkfiles(ModelConfig.getInstance().getUStVAPath());
        FileHelper.deleteWorkfiles(ModelConfig.getInstance().getZMPath());
      }
    }
  }
  
  private void displayProtocolInfo()
  {
    // bewusst leer
  }
  
  /**
   * beginWork clears the message area and checks REQUIREMENT_VALIDCFG before the window opens.
   * endWork runs as soon as setVisible returns.
   */
  private void showDirectInput(DirectInputUStXX ustType)
  {
    // Wires the model, controller and view for the chosen direct-input type; the view gets this
    // window as parent through the model.
    if (beginWork(ModelConfig.REQUIREMENT_VALIDCFG)){
      DirectInputModel directInputModel = new DirectInputModel();
      directInputModel.setUstType(ustType);
      directInputModel.setParent(this);
      DirectInputController directInputController = new DirectInputController();
      directInputController.setModel(directInputModel);
      GUIDirectInput directInputView = new GUIDirectInput();
      directInputView.setModel(directInputModel);
      directInputView.setController(directInputController);
      directInputView.initUI();
      directInputController.init();
      directInputView.window.setVisible(true);
    }
    endWork();
  }

  /**
   * Each of these info windows is built and shown on every menu click; initUI receives this frame.
   */
  private void showDataPrivacyPolicyFromTaxOffice()
  {
    GUIDataPrivacyPolicyFromTaxOffice infoView = new GUIDataPrivacyPolicyFromTaxOffice();
    infoView.initUI(this);
    infoView.window.setVisible(true);
  }
  
  private void showHintSecurityStickGDStarsign20190228()
  {
    GUIHintSecurityStickGDStarsign20190228 hintView = new GUIHintSecurityStickGDStarsign20190228();
    hintView.initUI(this);
    hintView.window.setVisible(true);
  }
  
  private void showEUDataPrivacyPolicyDsgvo()
  {
    GUIEUDataPrivacyPolicyDsgvo infoView = new GUIEUDataPrivacyPolicyDsgvo();
    infoView.initUI(this);
    infoView.window.setVisible(true);
  }
  
  /**
   * Fügt Zeilenumbrüche in langen Text an geeigneten Stellen (Blanks) ein.
   * 
   * @param text          Text ohne Zeilenumbrüche
   * @param maxLineLength ab dieser Länge soll ein Zeilenumbruch ausgelöst werden
   */
  private static String makeLineBreaksInText(String text, int maxLineLength)
  {
    // Example, maximum 5, text "aaa bbb ccc": at the blank at position 7 the line "aaa" is emitted
    // and start moves to 3, so the result is "aaa\n bbb ccc".
    String newString = "";
    int start = 0;
    // Only blanks are break points; a text with no blank, or with only a blank at position 0,
    // skips the loop and is returned unchanged.
    int posNext = text.indexOf(' ');
    int posLast = start;
    while (posNext > 0)
    {
      // The current line, from start up to the next blank, would exceed the maximum, so a line is
      // emitted before the loop moves on.
      if (posNext - start > maxLineLength)
      {
        // No earlier blank on this line means a single word longer than the maximum; it is emitted
        // whole up to posNext and not split.
        if (posLast - start <= 0)
        {
          if ( newString.length() == 0 )
          {
            newString = newString + text.substring(start, posNext);
          }
          else
          {
            newString = newString + "\n" + text.substring(start, posNext); 
          }
          // the word up to posNext is emitted, so the next line starts after it
          posLast = posNext;
        }
        else
        {
          // Emits the text up to the previous blank; no newline is put before the very first line.
          if (newString.length() == 0)
          {
            newString = newString + text.substring(start, posLast);
          }
          else
          {
            newString = newString + "\n" + text.substring(start, posLast);
          }
        }
        // The new line starts at the blank itself, so every line after the first begins with a
        // space.
        start = posLast;
      }
      // Steps to the next blank; indexOf returns -1 after the last one, which ends the loop.
      posLast = posNext;
      posNext = text.indexOf(' ', posNext + 1);
    }
    // Rest ausgeben, gleichgültig, ob String noch leer ist oder nicht
    if (newString.length() == 0)
    {
      // The text after the last break point is appended without another length check, so the last
      // line can be longer than the maximum.
      newString = newString + text.substring(start);
    }
    else
    {
      newString = newString + "\n" + text.substring(start);
    }
    return newString;
  }
}
