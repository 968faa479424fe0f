package sk.sollaza.langasc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import sk.sollaza.misc.FileTools;

public class Templater {
  
  /**
   * Set together by setRoot: src holds page sources, layouts, includes and assets, and bin
   * receives built pages and copied files.
   */
  File root;
  File src;
  File bin;
  
  
  /**
   * MakeFileEntry objects in makefile order; cleared at the start of each run and also read by
   * isSourceFile and isTargetFile.
   */
  Vector makeFile=new Vector();
  
  LangAsc langAsc;
  
  /**
   * Language codes from the makefile's langs: line, used to expand entries whose language column
   * is *; empty until that line is read.
   */
  String[] langs=new String[0];
  private JPanel jContentPane = null;
  private JFrame jFrame = null;
  private JScrollPane jScrollPane = null;
  private JEditorPane jEditorPaneConsole = null;
  /**
   * HTML log built up by console and reset at each run.
   */
  String consoleText="";
  private JPanel jPanel = null;
  private JButton jButtonDoIt = null;
  private JProgressBar jProgressBar = null;
  
  
  
  /**
   * One page to build, parsed from a make: line with the columns dest;lang;layout;src followed by
   * name=value options.
   */
  class MakeFileEntry{
    String destFile;
    String lang;
    String layoutFile;
    String srcFile;
    
    String result;

    
    Map options=new Hashtable();
    
    MakeFileEntry(String[] cols,String l){
      destFile=cols[0];
      lang=cols[1];
      layoutFile=cols[2];
      srcFile=cols[3];
      
      if(l!=null){
        lang=l;
      }
      destFile=destFile.replace("@lang",lang);
      
      
      // Each option is split at its first '=', so values may contain '='. An option with no '='
      // makes substring throw, and a repeated name keeps its last value.
      for(int i=4;i<cols.length;i++){
        String option=cols[i];
        int eq=option.indexOf('=');
        options.put(option.substring(0,eq),option.substring(eq+1));
      }
      
    }
    
    /**
     * Builds result in stages and writes it to bin under destFile; later stages rely on text that
     * earlier ones add.
     */
    private void doIt()throws Exception{
      console("making: "+destFile);
      
      result=readFile(new File(src,srcFile));
      // With an empty layout column the source is used as is. Otherwise the source's body, or all
      // of it when it has no body tag, goes into the layout at @content, and a source title
      // overwrites the layout's title.
      if(!layoutFile.equals("")){
        String title=extractTag("title",result);
        String body=extractTag("body",result);
        if(body==null){
          body=result;
        }
        
        String layout=readFile(new File(src,layoutFile));
        result=layout.replace("@content",body);
        
        if(title!=null){
          result=setTag(result,"title",title);
        }
      }

     // Replaces run before includes, so replace values may hold @include tokens. Both run before
     // @lang, so any text they bring in gets its language too.
     processReplaces(); 
     processIncludes();
     
     result=result.replace("@lang",lang);
     
     // Language strings run after @lang, so #[0123@lang] first becomes #[0123en] and then matches.
     // Links and pictures run last, so names inside inserted texts are rewritten too.
     processLangStrings(); 
     processHtmlLinks();
     processMultilangPictures();
            
      writeFile(new File(bin,destFile),result);
    }

    private void processIncludes() throws Exception {
      for(int i=1;i<=3;i++){              
        String includeName="include"+i; 
        String s="";
        if(options.containsKey(includeName)){
          s=readFile(new File(src,(String)options.get(includeName)));
          String s2=extractTag("body",s);
          if(s2!=null){
            s=s2;
          }
        }
        result=result.replace("@"+includeName,s);
      }
    }

    private void processReplaces() {
      for(int i=1;i<=3;i++){              
        String replaceName="replace"+i;
        String s="";
        if(options.containsKey(replaceName)){
          s=(String)options.get(replaceName);
        }
        result=result.replace("@"+replaceName,s);
      }
    }

    /**
     * Points each html or php link at the page built for a language, and warns when no entry
     * builds the chosen target.
     */
    private void processHtmlLinks() {
      Vector htmls=new Vector();

      // A name counts only after a character that is neither a word character nor a slash, so
      // paths and a name at the very start of the text are skipped. Group 1 is the bare file name.
      Matcher m=Pattern.compile("[^\\w/\\\\]([\\w]+\\.(html|php))").matcher(result);
      while(m.find()){
        htmls.add(m.group(1));
      }
      
      for(int i=0;i<htmls.size();i++){
        String h=(String)htmls.elementAt(i);
        String h2;
        // A name already ending in _xx keeps that language if an entry builds it; otherwise it
        // gets the language defaultReplaceLang returns for xx. For example, about_de.html stays as
        // it is when an entry makes it.
        Matcher m1=Pattern.compile("^(.*_)(\\w\\w)(\\.(html|php))$").matcher(h);
        if(m1.find()){
          String l1=m1.group(1);
          String l2=m1.group(2);
          String l3=m1.group(3);
          h2=l1+l2+l3;
          
          if(!isTargetFile(h2)){
            h2=l1+langAsc.defaultReplaceLang(l2)+l3;
          }
        }else{
          // A plain name first tries the page's own language, then defaultReplaceLang of it, then
          // itself. With lang en, index.html becomes index_en.html when an entry builds that page.
          h2=langHtml(h,lang);
          if(!isTargetFile(h2)){
            h2=langHtml(h,langAsc.defaultReplaceLang(lang));
          } 
          if(!isTargetFile(h2)){
            h2=h;
          }
        }
        
        
        if(!isTargetFile(h2)){
          console("warning: "+h+" - html link target not found");
        }
        
        if(!h.equals(h2)){
          replaceWholeName(h,h2);
        }
      }
    }
    
    /**
     * Drops the language suffix of pictures named like name_xx.png or name_xx.jpg that have no
     * file in src, so the shared picture is linked instead.
     */
    private void processMultilangPictures() {
      
      Vector pics=new Vector();
      
      Matcher m=Pattern.compile("[^\\w/\\\\]([\\w/]+_\\w\\w\\.(png|jpg))").matcher(result);
      while(m.find()){
        pics.add(m.group(1));
      }
      
      for(int i=0;i<pics.size();i++){
        String h=(String)pics.elementAt(i);
        
        // no localized picture: drop the "_xx" language suffix
        if(!new File(src,h).exists()){
          // Cuts the last seven characters (_xx plus the dot and three-letter extension), then
          // puts the last four back: img/logo_de.png becomes img/logo.png.
          String h2=h.substring(0,h.length()-7)+h.substring(h.length()-4);
          replaceWholeName(h,h2);
        }    
      }
    }


    private void replaceWholeName(String h, String h2) {
      // Only whole names change: as in the link and picture patterns, a name right after a word
      // character or a slash is part of a longer name or a path.
      result=result.replaceAll("(?<![\\w/\\\\])"+Pattern.quote(h),Matcher.quoteReplacement(h2));
    }

    /**
     * Inserts _lang before the extension. It is called only with names found by the link pattern,
     * and those end in .html or .php.
     */
    private String langHtml(String h, String lang) {
      if(h.endsWith(".html")){
        return h.substring(0,h.length()-".html".length())+"_"+lang+".html";
      }
      
      if(h.endsWith(".php")){
        return h.substring(0,h.length()-".php".length())+"_"+lang+".php";
      }
      
      throw new IllegalArgumentException(h);
    }


    /**
     * Replaces language-string codes with text from langAsc, passed through format. #[0123en] asks
     * for the en text of #0123, and a bare #0123 asks for the page's language.
     */
    private void processLangStrings() {
      Vector langStrings=new Vector();
      
      Matcher m=Pattern.compile("(#\\[[0-9]{4}[a-z]{2}\\])").matcher(result);
      while(m.find()){
        langStrings.add(m.group(1));
      }
      
      // A bare code must be followed by a non-digit, so #01234 is not read as #0123, and a code at
      // the very end of the text is not found.
      m=Pattern.compile("(#[0-9]{4})[^0-9]").matcher(result);
      while(m.find()){
        langStrings.add(m.group(1));
      }
      
      for(int i=0;i<langStrings.size();i++){
        String ls=(String)langStrings.elementAt(i);
        String text;
        String key=ls;
        String keyLang=lang;
        // Only the bracketed form is nine characters long.
        if(ls.length()==9){ // #[0123en]
          key="#"+ls.substring(2,6);
          keyLang=ls.substring(6,8);
        }
        
        LangAsc.LangString string=langAsc.get(key);
        // An unknown code stays in the text. replace changes every copy of a code at once.
        if(string!=null){
          text=string.getBytesStringWithReplace(keyLang);
          text=format(text);
          result=result.replace(ls,text);
        }
        
      }
    }
  }



  /**
   * Must run before reading or building, as every path is derived from root.
   */
  public void setRoot(File root){
    this.root=root;
    src=new File(root,"src");
    bin=new File(root,"bin");
  }

  /**
   * Runs one build at start on the main thread. An exception is shown in a dialog, and the window
   * stays open for further runs.
   */
  public static void main(String[] args) {
    try{
      new Templater().doIt();
    }catch(Exception e){
      JOptionPane.showMessageDialog(null,e,"Error",JOptionPane.ERROR_MESSAGE);
    }
  }

  private void doIt()throws Exception{
    // Resetting the log and the entries makes each run start fresh. The button is enabled again
    // even when a step throws.
    consoleText="";
    makeFile.clear();
    // Showing the frame lays it out, so it runs on the event thread, as console does.
    final JFrame frame=getJFrame();
    SwingUtilities.invokeLater(new Runnable(){
      public void run(){
        frame.setVisible(true);
      }
    });
    getJButtonDoIt().setEnabled(false);
    try{
      setRoot(new File("."));
      
      readMakeFile();
      readLangAsc();

      for(int i=0;i<makeFile.size();i++){
        MakeFileEntry m=(MakeFileEntry)makeFile.elementAt(i);
        m.doIt();
        
        // The maximum is the entry count, so after entry i the bar shows i+1 of them.
        JProgressBar pb=getJProgressBar();
        pb.setMinimum(0);
        pb.setMaximum(makeFile.size());
        pb.setValue(i+1);
      }
      copyFiles("");
      
    }finally{
      getJButtonDoIt().setEnabled(true);
    }
  }

  /**
   * dir is a path under src ending in a separator, or empty for src itself. Folders named cvs or
   * .svn in any letter case are skipped; other folders are created in bin and walked, and files
   * are copied unless an entry uses them as a source.
   */
  private void copyFiles(String dir)throws IOException{
    String[] l=new File(src,dir).list();
    for(int i=0;i<l.length;i++){
      String fn=l[i];
      String nf=dir+fn;

      File f=new File(src,nf);
      if(f.isDirectory()){
        if(!fn.equalsIgnoreCase("cvs") && !fn.equalsIgnoreCase(".svn")){
          String ndir=nf+File.separator;
          new File(bin,ndir).mkdirs();
          copyFiles(ndir);
        }
      }else{
        if(!isSourceFile(nf)){
          FileTools.copyFile(f,new File(bin,nf));
        }
      }
    }

  }

  private void readLangAsc()throws Exception{
    langAsc = LangAsc.parse(new BufferedInputStream(new FileInputStream(new File(root,"www.asc"))));
  }

  /**
   * writeBytes keeps only the low eight bits of each char. readFile turns each byte into one char
   * from 0 to 255, so the bytes it reads pass through unchanged.
   */
  private void writeFile(File file,String text)throws Exception{
    DataOutputStream dos=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    dos.writeBytes(text);
    dos.close();
  }

  private String readFile(File srcFile)throws Exception{
    StringBuffer sb=new StringBuffer();
    InputStream is=new BufferedInputStream(new FileInputStream(srcFile));
    try{
    int b;
    // Each byte becomes one char of the same value; no character decoding takes place.
    while((b=is.read())>=0){
      sb.append((char)b);
    }
    } finally{
      is.close();
    }

    return sb.toString();
  }

  /**
   * Lines are trimmed, blank lines are skipped, and unknown lines are logged as errors without
   * stopping. Lines are handled in order, so langs: must come before any make: line whose language
   * is *.
   */
  private void readMakeFile()throws Exception {
    DataInputStream dis=new DataInputStream(new BufferedInputStream(new FileInputStream(new File(root,"makefile.csv"))));
    try{
    while(true){
      String s=dis.readLine();
      if(s==null){
        return;
      }
      s=s.trim();
      if(s.equals("")){
        // skip empty lines
      }else if(s.startsWith("langs:")){
        langs=s.substring("langs:".length()).split(",");
      }else if(s.startsWith("make:")){
        parseMake(s.substring("make:".length()));
      }else{
        console("error: makefile line - "+s);
      }
    }
    } finally{
      dis.close();
    }
    
  }



  /**
   * Turns plain text into HTML. A line starting with > between two newlines becomes a list item
   * (up to ten), and neighbouring items merge into one list. Other newlines become <br>, and
   * *text* becomes bold. For example, a\n>one\n>two\nb gives a<ul><li ...>one</li><li
   * ...>two</li></ul><br>b.
   */
  static String format(String text){
    text=text.replace("\r","");

    for(int i=0;i<10;i++){ // converts up to ten ">" lines into list items
      text=text.replaceFirst("\n>([^\n]*)\n", 
                             "<ul><li class=\"NormalText\">$1</li></ul>\n");
    }
    // Each item ends with the newline that the next item's match starts from, so neighbouring
    // items leave </ul><ul> between them.
    text=text.replace("</ul><ul>","");

    text=text.replace("\n","<br>");
    text=text.replaceAll("\\*([^*]*)\\*",
                            "<b>$1</b>");
    return text;
  }
    
    
  /**
   * A path counts as a source if any entry uses it as source, layout or any option value, replace
   * texts included; such files are not copied to bin.
   */
  boolean isSourceFile(String f){
    for(int i=0;i<makeFile.size();i++){
      MakeFileEntry m=(MakeFileEntry)makeFile.elementAt(i);
      
      if(m.srcFile.equals(f)) return true;  
      if(m.layoutFile.equals(f)) return true;
      if(m.options.containsValue(f)) return true;
    }
    return false;
  }

  /**
   * Checks the destFile of the entries read so far; while parseMake runs, that means only earlier
   * lines.
   */
  boolean isTargetFile(String f){
    for(int i=0;i<makeFile.size();i++){
      MakeFileEntry m=(MakeFileEntry)makeFile.elementAt(i);
      
      if(m.destFile.equals(f)) return true;
    }
    return false;
  }

  
  /**
   * Returns the content of the first matching tag, which may span lines. Matching ignores case,
   * and the opening tag may have attributes; the result is null when the tag is absent. tag is
   * inserted into the regex as is.
   */
  public static String extractTag(String tag,String html){
    Matcher m=Pattern.compile("<"+tag+"[^>]*>(.*?)</"+tag+">",Pattern.DOTALL|Pattern.CASE_INSENSITIVE).matcher(html);
    if(m.find()){
      return m.group(1);
    }
    return null;
  }
  
  
  /**
   * Unlike extractTag, the opening tag must have no attributes, and . does not match newlines, so
   * only a tag on one line is found. Every match gets value, taken literally.
   */
  public String setTag(String html,String tag,String value){
    Matcher m=Pattern.compile("<"+tag+">(.*)</"+tag+">",Pattern.CASE_INSENSITIVE).matcher(html);
    return m.replaceAll(Matcher.quoteReplacement("<"+tag+">"+value+"</"+tag+">"));
  }

  /**
   * This method initializes jContentPane	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJContentPane() {
    if (jContentPane == null) {
      jContentPane = new JPanel();
      // The button and progress bar sit in row 0 at their own size, and the console's scroll pane
      // in row 1 takes all extra space.
      GridBagConstraints consGridBagConstraints11 = new GridBagConstraints();
      GridBagConstraints consGridBagConstraints1 = new GridBagConstraints();
      consGridBagConstraints11.gridx = 0;
      consGridBagConstraints11.gridy = 0;
      consGridBagConstraints11.fill = GridBagConstraints.BOTH;
      consGridBagConstraints1.gridx = 0;
      consGridBagConstraints1.gridy = 1;
      consGridBagConstraints1.weightx = 1.0D;
      consGridBagConstraints1.weighty = 1.0D;
      consGridBagConstraints1.fill = GridBagConstraints.BOTH;
      jContentPane.setLayout(new GridBagLayout());
      jContentPane.add(getJScrollPane(), consGridBagConstraints1);
      jContentPane.add(getJPanel(), consGridBagConstraints11);
    }
    return jContentPane;
  }

  /**
   * This method initializes jFrame	
   * 	
   * @return javax.swing.JFrame	
   */
  private JFrame getJFrame() {
    if (jFrame == null) {
      jFrame = new JFrame();
      jFrame.setContentPane(getJContentPane());
      jFrame.setSize(422, 224);
      jFrame.setTitle("Templater");
      jFrame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          // Closing the window ends the JVM, even in the middle of a build.
          System.exit(0);
        }
      });
    }
    return jFrame;
  }

  /**
   * This method initializes jScrollPane	
   * 	
   * @return javax.swing.JScrollPane	
   */
  private JScrollPane getJScrollPane() {
    if (jScrollPane == null) {
      jScrollPane = new JScrollPane();
      jScrollPane.setViewportView(getJEditorPaneConsole());
    }
    return jScrollPane;
  }

  void console(String s) {
    String c="000000";
    if(s.startsWith("warning:")){
      c="0000ff";
    }
    if(s.startsWith("error:")){
      c="ff0000";
    }  
    // Messages are collected as HTML; warnings are shown in blue and errors in red. The whole text
    // is set again on every call, on the event thread, as a build runs on its own thread.
    consoleText+="<font color=#"+c+">"+s+"</font><BR>";    
    final JEditorPane p=getJEditorPaneConsole();
    final String text=consoleText;
    SwingUtilities.invokeLater(new Runnable(){
      public void run(){
        p.setText(text);
      }
    });
  }

  
  /**
   * This method initializes jEditorPaneConsole	
   * 	
   * @return javax.swing.JEditorPane	
   */
  private JEditorPane getJEditorPaneConsole() {
    if (jEditorPaneConsole == null) {
      jEditorPaneConsole = new JEditorPane();
      // The HTML content type lets the console's font tags show their colors.
      jEditorPaneConsole.setContentType("text/html");
    }
    return jEditorPaneConsole;
  }

  /**
   * A * language makes one entry per langs code and skips any whose destination an earlier entry
   * already builds. Any other language gives a single entry, added even if its destination
   * repeats.
   */
  void parseMake(String m){
    String[] cols=m.split(";");
    
    if(cols[1].equals("*")){
      for(int i=0;i<langs.length;i++){
        MakeFileEntry mfe=new MakeFileEntry(cols,langs[i]);
        if(!isTargetFile(mfe.destFile)){
          makeFile.add(mfe);
        }
      }
    }else{
      makeFile.add(new MakeFileEntry(cols,null));  
    }
  
  }
  
  /**
   * This method initializes jPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel() {
    if (jPanel == null) {
      jPanel = new JPanel();
      jPanel.add(getJButtonDoIt(), null);
      jPanel.add(getJProgressBar(), null);
    }
    return jPanel;
  }

  /**
   * This method initializes jButtonDoIt	
   * 	
   * @return javax.swing.JButton	
   */
  private JButton getJButtonDoIt() {
    if (jButtonDoIt == null) {
      jButtonDoIt = new JButton();
      jButtonDoIt.setText("Do It!");
      jButtonDoIt.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          
          // The build runs on its own thread so the window keeps responding. Exceptions from a
          // button run are printed and shown as errors in the console, while those from main are
          // shown in a dialog.
          new Thread(){
            public void run(){
              try{
                doIt();
              }catch(Exception e){
                e.printStackTrace();
                console("error: "+e);
              }
            }
          }.start();
          
          
        }
      });
    }
    return jButtonDoIt;
  }

  /**
   * This method initializes jProgressBar	
   * 	
   * @return javax.swing.JProgressBar	
   */
  private JProgressBar getJProgressBar() {
    if (jProgressBar == null) {
      jProgressBar = new JProgressBar();
    }
    return jProgressBar;
  }

}
