package net.galbenia.ajax.internal.style;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.internal.javascript.JavaScriptUtils;
import net.galbenia.ajax.model.IWebBundle;
import net.galbenia.ajax.utils.JazzAjaxFrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A CSSModule object contains all the styling information for a single css file
 *  in a web bundle.  A CSSModule may import other CSSModules to inherit styling
 *  from their definitions. A CSSModule file may be imported by multiple
 *  CSSModules.
 *  
 *  CSS Import Statement Forms:
 *  
 *  @import "mycss.css";
 *  @import url( 'http://storage.dojotoolkit.org/release-0.4.0/dojo-release-0.4.0/dojo/resources/dojo.css' );
 */
public class CSSModule {

	private static Log logger = LogFactory.getLog(CSSModule.class);
	
    private static Pattern importRefPattern = Pattern.compile( "@import[^;\\r\\n]*;?" );
    private static Pattern cssModulePattern = Pattern.compile( "cssModule\\[(.*?)\\]" );
    private static Pattern urlRefPattern = Pattern.compile( "url\\((.*?)\\)" );
    private static final String UTF_8 = "utf-8";
    private static final String EMPTY_STRING = "";
    private static final String LINE_SEPARATOR = "line.separator";

    private String uri = null;
    private URL cssURL = null;
    private String namespace = null;
    private List<CSSModule> dependencyList = new ArrayList<CSSModule>();
    private List<CSSModule> dependentList = new ArrayList<CSSModule>();
    private transient String content = EMPTY_STRING;
    private CSSDependencyGraph cssDependencyGraph = null;
    private int ruleCount = 0;
    private int index = 0;
    private int totalRuleCount = -1;
    private List<String> dependencyURIs = null;
    private IWebBundle provider = null; 
    
    /**
     * Constructs a CSSModule for a loaded web bundle and loads the css.
     * 
     * @param uri the uri relative to the <code>provider</code>
     * @param index the build index for this css module
     * @param provider the provider of the css module
     * @param cssURL the location for this css module
     * @param cssDependencyGraph
     */
    public CSSModule ( String uri, int index, IWebBundle provider, URL cssURL, CSSDependencyGraph cssDependencyGraph ) {
    	
    	this.uri = uri;
        this.namespace = provider.getNamespace();
        this.provider = provider;
        this.cssURL = cssURL;
        this.cssDependencyGraph = cssDependencyGraph;
        this.index = index;
        
        //  Load to get rule count and imports
        load ( this.cssURL );
    }
    
    /**
     * Constructs a placeholder CSSModule for an unloaded web bundle
     * 
     * @param uri an alias based URI (e.g. /bundle/alias/styling/cool.css)
     * @param cssDependencyGraph
     */
    public CSSModule ( String uri, int index, CSSDependencyGraph cssDependencyGraph ) {
        
        String[] segments = JazzAjaxFrameworkUtils.getSegments(uri);
        this.namespace = segments[0];
        this.uri = EMPTY_STRING;
        for ( int i = 1; i < segments.length; i++ ) {
            this.uri += '/' + segments[i];
        }
        
        this.index = index;
        this.cssDependencyGraph = cssDependencyGraph;
    }
    
    /**
     * Retrieves the content of the module, applying proper scope instrumentation
     * with the specified <code>prefix</code> and recursively inlined its imported
     * content.
     * 
     * @param forceReload
     * @param prefix
     * @param seen a list of values encountered
     *
     * @return Any content string
     */
    public synchronized String getContent( boolean forceReload, String prefix, List<String> seen ) {
    	
        logger.debug( "getContent [" + this.uri + "] prefix [" + prefix +"] forceReload [" + forceReload + ']' );
        
        if ( forceReload ) {
            load ( cssURL );
        }
        
        //  Process the css
        String processedContent = processURLRefs(content, prefix, provider, uri, cssDependencyGraph);
        
        //  Build the replacement string
        StringBuffer inlinedContent = new StringBuffer(); 
        
        Matcher m = cssModulePattern.matcher( processedContent );
        while ( m.find() ) {
            //  Extract the uri of the referenced module
            String s = m.group();
            s = s.substring( s.indexOf( "cssModule[" ) + 10);
            
            //  Get rid of the last square bracket
            s = s.substring( 0, s.length() - 1 );
           
            //  Build the replacement content, starting with a comment
            String contentReplacement = "/* @import '" + s + "' */\n";
            
            if ( !seen.contains(s) ) {
                seen.add(s);
                CSSModule cssModule = cssDependencyGraph.findModule( s );
                if ( cssModule != null && ! cssModule.isPlaceholder() ) {
                    contentReplacement += cssModule.getContent ( forceReload, prefix, seen );
                } else {
                    logger.error( "Dependent CSS module [" + s + "] is a placeholder and has not provided any CSS" );
                }
            }
 
            //  append the replacement content
            m.appendReplacement( inlinedContent, Matcher.quoteReplacement( contentReplacement ) );
        }
        
        if (inlinedContent.length() > 0) {
            m.appendTail(inlinedContent);
            return inlinedContent.toString();
        } else {
            return processedContent;
        }
    }
    
    /**
     * Determines whether this CSSModule is a placeholder module
     * or resolved to a file.
     * 
     * @return boolean
     */
    public boolean isPlaceholder () {
        return this.cssURL == null;
    }
    
    /**
     * Resolves a placeholder CSSModule
     * 
     * @param provider
     * @param cssURL
     */
    public void resolvePlaceholder ( IWebBundle provider, URL cssURL ) {
        this.namespace = provider.getNamespace();
        this.provider = provider;
        this.cssURL = cssURL;
        load ( this.cssURL );
    }
    
    /**
     * Adds a dependent module to this module
     * 
     * @param dependent
     */
    public void addDependent ( CSSModule dependent ) {
    	if ( !dependentList.contains(dependent) ) {
    		dependentList.add( dependent );
    	}
    }
    
    public Iterator<CSSModule> getDependencies () {
        return dependencyList.iterator();
    }

    public int getNumberofDependencies () {
        return dependencyList.size();
    }
    
    public Iterator<CSSModule> getDependents () {
        return dependentList.iterator();
    }
    
    public int getNumberofDependents () {
        return dependentList.size();
    }
    
    /**
     * Loads the contents for this module
     * @param cssURL The url of the module that is being loaded.
     */
    private void load (URL cssURL) {
    
    	logger.debug( "load [" + cssURL + ']' );
    	
        InputStream is = null;
        StringBuffer cssBuffer = new StringBuffer();
        ruleCount = 0;
        
        try {
        	
            //  Read in the css file
            is = cssURL.openStream();
            BufferedReader reader = new BufferedReader( new InputStreamReader( is, UTF_8 ) );
            String line = EMPTY_STRING;
           
            //  Quote and comment state is tracked across lines so that braces
            //  inside strings or comments are not counted as rules
            boolean inSingleQuotes = false;
            boolean inDoubleQuotes = false;
            boolean inComment = false;
            
            Stack<StringBuffer> stack = new Stack<StringBuffer>();
            stack.push (new StringBuffer());
            while ( ( line = reader.readLine() ) != null ) {
                
                //  Count the number of rules in the content
                for (int i = 0; i < line.length(); i++) {
                	
                	switch (line.charAt(i)) {
                 
                		case '{':
                	
	                		if ( !inDoubleQuotes && !inSingleQuotes && !inComment ) {
		                        ruleCount++;
		                        StringBuffer currentSelector = stack.peek();
		                        for (int j = 0; j < currentSelector.length(); j++) {
		                        	if (currentSelector.charAt( j ) == ',') {
		                        		ruleCount++;
	                        		}
	                        	}
		                        currentSelector.setLength(0);
		                        stack.push (new StringBuffer());
	                		}
	                		break;
                	         			
               			case '}':
                 
	                 		if ( !inDoubleQuotes && !inSingleQuotes && !inComment ) {
	                 			stack.pop();
	                 		}
		                 	break;
		                  
                		case '"':
		                	
	                 		if ( !inComment ) {
		                		char prevChar = i == 0 ? ' ' : line.charAt(i - 1);
		                 		if ( prevChar != '\\' ) {
		                			if ( inDoubleQuotes ) {
		                				inDoubleQuotes = false;
		                			} else {
		                				inDoubleQuotes = true;
		                			}
	                			}
	                 		}
	                 		break;
			                  
                		case '\'':
	                 		
	                 		if ( !inComment ) {
		                 		char prevChar = i == 0 ? ' ' : line.charAt(i - 1);
		                 		if ( prevChar != '\\' ) {
		                 			if ( inSingleQuotes ) {
		                 				inSingleQuotes = false;
		                 			} else {
		                 				inSingleQuotes = true;
		                 			}
		                 		}
	                 		}
	                 		break;
		                  
                		case '*':
		                	
	                 		char prevChar = i == 0 ? ' ' : line.charAt(i - 1);
		                 	if ( prevChar == '/' ) {
	                 			inComment = true;
		                 	}
		                 	break;
		                  
                		case '/':
	                 		
	                 		prevChar = i == 0 ? ' ' : line.charAt(i - 1);
		                 	if ( prevChar == '*' ) {
		                 		inComment = false;
		                 	}
		                 	break;
		                  
	                  	default:
	                 		if ( !inDoubleQuotes && !inSingleQuotes && !inComment ) {
		                 		StringBuffer currentSelector = stack.peek();
		                 		currentSelector.append( line.charAt(i) ); 
		                 	}
	                  						
                	}
                }
                
                cssBuffer.append(line);
                cssBuffer.append( System.getProperty( LINE_SEPARATOR ) );
            }
            
            logger.debug ( "rulecount for [" + this.uri + "] = " + this.ruleCount );     
           
            content =  cssBuffer.toString();
            StringBuffer processedImportRefs = new StringBuffer(); 
        
            Matcher m = importRefPattern.matcher(content);
            logger.debug ( "scanning for imports in [" + this.uri + ']' );
            while ( m.find() ) {
                String s = m.group();
                logger.debug ( "import found [" + s + ']' );
                
                //  Pull out just the import ref
                s = s.substring( s.indexOf( "@import" ) + 7 );
                s = s.trim();

                //  Strip off ; if it is there...
                if ( s.charAt(s.length() - 1) == ';' ) {
                    s = s.substring(0, s.length() -1);
                }
                
                //  Dig it out of the  url( '<import>' ) if that is the case...
                if ( s.indexOf( "url" ) != -1 ) {
                    s = s.substring( s.indexOf("url(") + 4 );
                    s = s.substring( 0, s.indexOf(')') );
                }
                
                //  Strip off leading and trailing quotes
                if ( s.charAt(0) == '\'' || s.charAt(0) == '"' ) {
                    s = s.substring(1);
                }
                
                if ( s.charAt(s.length() - 1) == '\'' || s.charAt(s.length() - 1) == '"' ) {
                    s = s.substring( 0, s.length() - 1 );
                }
                
                //  Normalize the import based on the namespace and uri of the module
                s = normalizeURI( s, this.namespace, this.uri );
                logger.debug ( "import normalized to [" + s + ']' );
                
                //  Add our dependencies
                //  If the dependency is not known yet, create it right here as a placeholder
                CSSModule cssModule = cssDependencyGraph.findModule ( s );
                if ( cssModule == null ) {
                    cssModule = this.cssDependencyGraph.addPlaceholderModule(s);
                }
               
                cssModule.addDependent( this );
                if ( ! this.dependencyList.contains( cssModule ) ){
                	this.dependencyList.add( cssModule );
                }
                
                m.appendReplacement( processedImportRefs, "cssModule[" + s + ']' );
            }
            
            if (processedImportRefs.length() > 0) {
                
                m.appendTail(processedImportRefs);
                content = processedImportRefs.toString();
            }
           
        } catch (IOException ioe) {
        	logger.error( "Failed to the load the css file [" + cssURL + ']', ioe );
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
    }
    
    public String getUri() {
        return this.uri;
    }
    
    public String getFullUri() {
        return '/' + this.namespace + this.uri;
    }
    
    public String getNamespace() {
        return this.namespace;
    }

    public int getRuleCount() {
        return this.ruleCount;
    }

    /**
     * @return the rule count of this module including all of its dependencies
     */
    public int getTotalRuleCount() {
        if ( this.totalRuleCount == -1 ) {
            this.totalRuleCount = internalGetTotalRuleCount( this, new ArrayList<Integer>(), 0 );
        }
        
        return this.totalRuleCount;
    }
    
    /**
     * @return the full uris of all direct and indirect dependencies
     */
    public List<String> getDependencyURIs() {
        if (this.dependencyURIs == null) {
            this.dependencyURIs = new ArrayList<String>();
            internalGetDependencyURIs(this, this.dependencyURIs);
        }
        
        return this.dependencyURIs;
    }

    public int getIndex() {
        return this.index;
    }
    
    /**
     * @return the sum of the version hash codes of all contributing bundles,
     *  or -1 for a placeholder
     */
    public long getVersionId() {
        
        //  If this is a placeholder, return -1
        if ( this.isPlaceholder() ) {
            return -1;
        }
        
        List<Integer> seen = new ArrayList<Integer>();
        List<String> contributingBundles = new ArrayList<String>();
        
        //  Include your own index in the seen list based on your namespace
        contributingBundles.add(this.namespace);
        seen.add(new Integer(this.index));
        
        findContributingBundles(contributingBundles, seen);
        
        //  Loop through bundle contributing to this CSSModule and accumulate its 
        //  version id.
        long cumulativeId = 0;
        Iterator<String> itr = contributingBundles.iterator();
        while (itr.hasNext()) {
            String bundleSymbolicName = itr.next();
            cumulativeId += calculateVersionId(bundleSymbolicName);
        }
        
        return cumulativeId;
    }
    
    /**
     * Collects the namespaces of all dependencies not yet seen.
     * 
     * @param contributingBundles
     * @param seen
     */
    void findContributingBundles(List<String> contributingBundles, List<Integer> seen) {
        Iterator<CSSModule> itr = this.dependencyList.iterator();
        while (itr.hasNext()) {
            CSSModule dependency = itr.next();
            if (!seen.contains(new Integer(dependency.getIndex()))) {
                
                //  Record the dependency's namespace as a contributing bundle
                if (!contributingBundles.contains(dependency.namespace)) {
                    contributingBundles.add(dependency.namespace);
                }
                
                //  Now go recursively along your relatives
                seen.add(new Integer(dependency.getIndex()));
                dependency.findContributingBundles(contributingBundles, seen);
            }
        }
    }
    
    /**
     * @param symbolicName
     * @return the version hash code of the named bundle, or 0 if it is not found
     */
    private long calculateVersionId(String symbolicName) {
        long id = 0;
        IInternalWebBundle webBundle = this.cssDependencyGraph.findWebBundle(symbolicName);
        if (webBundle != null) {
            id = webBundle.getVersionHashCode();
        }
        return id;
    }
    
    /**
     * Processes url references inside of css, prepending the version ids.
     * 
     * @param css the css to be processed
     * @param prefix the namespace prefix
     * @param provider the web bundle whose namespace applies to this css
     * @param uri the css's uri (used for relative url resolution)
     * @param cssDependencyGraph to locate bundles from namespace
     * @return a processed css string
     */
    private static String processURLRefs(String css, String prefix, IWebBundle provider, String uri, CSSDependencyGraph cssDependencyGraph) {
        
        //  Strip the base from the URI
        String unbasedUri = uri.substring( provider.getBase().length() );
        
        //  Build the replacement string
        StringBuffer processedURLRefs = new StringBuffer(); 
        
        Matcher m = urlRefPattern.matcher( css );
        while ( m.find() ) {
            //  Pull out just the url
            String s = m.group();
            s = s.substring( s.indexOf( "url(" ) + 4);
            
            //  Get rid of the last paren
            s = s.substring( 0, s.length() - 1 );
            
            //  Strip off leading and trailing quotes
            if ( s.startsWith("'") || s.startsWith("\"")) {
                s = s.substring( 1 );
            }
            
            if ( s.endsWith("'") || s.endsWith("\"")) {
                s = s.substring( 0, s.length() - 1 );
            }
            
            //  Leave absolute external addresses and data URIs as they are
            if ( s.startsWith( "//" ) || s.matches( "[a-zA-Z][a-zA-Z0-9+.-]*:.*" ) ) {
                continue;
            }
            
            //  Normalize it
            if ( !s.startsWith( provider.getAlias() ) ) {
                logger.debug ( "Attempting to normalize [" + s + ']' );
                s = normalizeURI( s, provider.getAlias(), unbasedUri);
                
                //  Strip any leading '/' manually since this is a bundle uri
                if (s.charAt(0) == '/') {
                    s = s.substring(1);
                }
                logger.debug ( "Normalized to [" + s + ']' );
            }
            
            //  Determine which bundle the url referenced and prefix it with the fingerprint
            String namespace = s.substring(0, s.indexOf('/'));
            IInternalWebBundle webBundle = cssDependencyGraph.findWebBundle(namespace);
            String versionId = "";
            if (webBundle != null) {
                versionId = "/_ver" + webBundle.getVersionHashCode();
            }
            
            //  Build the prefixed and versioned url reference
            String urlString = "url('" + prefix + s + versionId + "')";
            
            //  Append the replacement content
            m.appendReplacement( processedURLRefs, JavaScriptUtils.quoteReplacement(urlString) );
        }
        
        if (processedURLRefs.length() > 0) {
            m.appendTail(processedURLRefs);
            return processedURLRefs.toString();
        }
        
        return css.toString();
        
    }
    
    /**
     * Normalizes a relative declaration inside the module.
     * 
     * @param relativeURI the relative import declaration (e.g. "../foo/bar/blah.js")
     * @param namespace the namespace of the file that the declaration is specified in
     * @param uri the uri of the file that the declaration is specified in
     * @return the normalized import declaration
     */
    private static String normalizeURI(String relativeURI, String namespace, String uri) {
        
        //  If this is using absolute -- return it
        if (relativeURI.charAt(0) == '/') {
            return relativeURI;
        }
        
        //   List of string segments
        List<String> segmentList = new ArrayList<String>();
        
        //  Use the namespace as the root of the segment list
        segmentList.add(namespace);
        
        //  Use the uri as the rest of the segment list
        String path = uri.substring(0, uri.lastIndexOf('/'));
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            segmentList.add(st.nextToken());
        }
        
        //  Now deconstruct the relative uri string, modifying the segment list:
        //  each ".." drops the last segment, any other segment is appended
        int segmentIndex = segmentList.size() - 1;
        String[] segments = JazzAjaxFrameworkUtils.getSegments(relativeURI);
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals("..")) {
                segmentList.remove(segmentIndex);
                segmentIndex--;
            } else {
                segmentIndex++;
                segmentList.add(segmentIndex, segments[i]);
            }
        }
        
        //  Now reconstruct and return the uri
        StringBuffer normalizedURI = new StringBuffer();
        Iterator<String> itr = segmentList.iterator();
        while (itr.hasNext()) {
            normalizedURI.append('/');
            normalizedURI.append(itr.next());
        }
        return normalizedURI.toString();
    }
    
    /**
     * @param cssModule
     * @param seen
     * @param currentCount
     * @return int
     */
    private static int internalGetTotalRuleCount( CSSModule cssModule, List<Integer> seen,  int currentCount ) {
        int count = currentCount;
       
        Iterator<CSSModule> itr = cssModule.getDependencies();
        while ( itr.hasNext() ) {
            CSSModule dependency = itr.next();
            
            if ( !seen.contains( dependency.getIndex() ) ) {
                seen.add( new Integer(dependency.getIndex() ));
                count += internalGetTotalRuleCount ( dependency, seen, 0 );
            }
        }
        
        count += cssModule.getRuleCount();
       
        return count;
    }
    
    /**
     * @param cssModule
     * @param uris
     */
    private static void internalGetDependencyURIs( CSSModule cssModule, List<String> uris ) {
        Iterator<CSSModule> itr = cssModule.getDependencies();
        while ( itr.hasNext() ) {
            CSSModule dependency = itr.next();
            
            if ( !uris.contains( '/' + dependency.getNamespace() + dependency.getUri() )) {
                uris.add( '/' + dependency.getNamespace() + dependency.getUri() );
                internalGetDependencyURIs( dependency, uris );
            }
        }
    }

}
