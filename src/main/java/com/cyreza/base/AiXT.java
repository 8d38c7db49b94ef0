/*
 * Extracts the text of named elements from an XML string with a SAX parser that calls back into
 * this same object. getValuesForNodes and getArrayForNodes first set the mode (mGetting), the
 * wanted names and, for arrays, the container name, and then parse. startElement, characters and
 * endElement read those fields and fill mContent; in array mode they copy it into mArrayContent at
 * each container end. Because all state lives in fields, one instance handles one parse at a time,
 * and the static helpers work on raw text with regular expressions instead.
 */
package com.cyreza.base;

import android.util.Log;

import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AiXT extends DefaultHandler
{
	public static String mTag = "AiXT";
	public static String xmlHeader = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root><request>";
	public static String xmlFooter = "</request></root>";
	
	public StringBuffer mBuffer = null;
	public boolean mBuffering = false;
	public String mCurrentNode;
	public String mGetting;
	
	public HashMap<String,String> mContent;
	public ArrayList<HashMap<String,String>> mArrayContent;
	public ArrayList<String> mFindNodes;
	
	public AiDb mDb = SFApplication.getInstance().getDb();
	
	public HashMap<String, String> getValuesForNodes( String[] nodes, String input )
	{
		// When an element appears more than once, the later text overwrites the earlier. Any parse
		// error replaces the map with an empty one, dropping values found before the error.
		mContent = new HashMap<String, String>();
		mGetting = "value";
		mFindNodes = new ArrayList<String>( Arrays.asList( nodes ) );
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// element names arrive as localName only from a namespace-aware parser
			spf.setNamespaceAware( true );
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// never resolve external entities from the input
			xr.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			xr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			xr.setContentHandler( this );
			xr.parse( new InputSource( new StringReader( input ) ) );
	   }
	   catch ( Exception e )
	   { 
		   mContent = new HashMap<String, String>();
		   Log.d( mTag, "XML parsing exception in getValuesForNodes(): " + e.getMessage() );
	   }
		return mContent;
	}
	
	public String mContainerNode;
	public boolean mFillingContainer;
	public ArrayList<String> mInnerNodes;
	/**
	 * Returns one map per container element, keyed by every requested name; a name absent from a
	 * container maps to null, and wanted elements outside any container are ignored. For
	 * <item><id>1</id><name>A</name></item><item><id>2</id></item> with container item and nodes
	 * id and name, the result is [{id=1, name=A}, {id=2, name=null}]. A parse error returns an
	 * empty list.
	 */
	public ArrayList<HashMap<String,String>> getArrayForNodes( String containerNode, String[] nodes, String input )
	{
		mContent = new HashMap<String, String>();
		mArrayContent = new ArrayList<HashMap<String,String>>();
		mGetting = "array";
		mFindNodes = new ArrayList<String>( Arrays.asList( nodes ) );
		mContainerNode = containerNode;
		mFillingContainer = false;
	   try
	   {
	      SAXParserFactory spf = SAXParserFactory.newInstance();
	      spf.setNamespaceAware( true );
	      SAXParser sp = spf.newSAXParser();
	      XMLReader xr = sp.getXMLReader();
	      // never resolve external entities from the input
	      xr.setFeature( "http://xml.org/sax/features/external-general-entities", false );
	      xr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
	      xr.setContentHandler( this );
	      xr.parse( new InputSource( new StringReader( input ) ) );
	   }
	   catch ( Exception e )
	   {
		   mContent = new HashMap<String, String>();
		   mArrayContent = new ArrayList<HashMap<String,String>>();
		   Log.d( mTag, "XML parsing exception in getArrayForNodes(): " + e.getMessage() );
	   }
		return mArrayContent;
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
		// Reset at the start of each parse so buffered text from an earlier parse cannot carry
		// over.
		mBuffer = new StringBuffer( "" );
		mBuffering = false;
		mCurrentNode = "";    
	}
	 
	@Override
	public void endDocument() throws SAXException 
	{
		mBuffer = new StringBuffer( "" );
		mBuffering = false;
		mCurrentNode = "";    
	}
	
	@Override
	public void startElement( String namespaceUri, String localName, String qName, Attributes atts ) throws SAXException
	{
		// A container's start only marks the fill; its own name is never buffered, even when it is
		// also listed in nodes.
		if ( mGetting.equals( "array" ) && localName.equals( mContainerNode ) )
		{
			mFillingContainer = true;
		}
		else if ( mFindNodes.contains( localName ) )
		{
			mBuffer = new StringBuffer( "" );
			mBuffering = true;
			mCurrentNode = localName;
		}
	}
	
	@Override
	public void characters( char[] ch, int start, int length )
	{
		// SAX may deliver one text node in several calls, so pieces are appended rather than
		// assigned.
		if ( mBuffering )
		{
			mBuffer.append( ch, start, length );
		}
	}
	
	@Override
	public void endElement( String namespaceUri, String localName, String qName ) throws SAXException
	{
		// if the current node ends, and this class is in array mode, add to the array
		if ( mGetting.equals( "array" ) && localName.equals( mContainerNode ) )
		{
			// The container end is handled before the single-node check below, and its values come
			// from mContent, which is cleared afterwards so the next container starts empty.
			HashMap<String, String> content = new HashMap<String,String>();
			for ( int i = 0; i < mFindNodes.size(); i++ )
			{
				String key = mFindNodes.get( i );
				String currentItem = mContent.get( key );
				content.put( key , currentItem );
			}
			mFillingContainer = false;
			mArrayContent.add( content );
			mContent.clear(); // start fresh for the next container
		}
		
		if ( localName.equals( mCurrentNode ) )
		{
			if ( mGetting.equals( "value" ) || mFillingContainer ) { mContent.put( mCurrentNode, mBuffer.toString() ); }
		}    
		// Every end tag resets the buffer and the current node, so a wanted element is stored only
		// when no child element closes inside it.
		mBuffer = new StringBuffer( "" );
		mBuffering = false;
		mCurrentNode = "";
	}
	
	public static String stripTextOutsideOfNode( String node, String input )
	{
		String returnValue = input;
		// (.*) is greedy and DOTALL lets it cross lines, so it spans from the first opening tag to
		// the last closing one: for "<a>x</a><a>y</a>" it returns "x</a><a>y". With no match the
		// input comes back unchanged. Only tags written exactly as <node>, with no attributes,
		// match.
		Pattern p = Pattern.compile( "<" + node + ">(.*)</" + node + ">", Pattern.COMMENTS | Pattern.DOTALL );
		Matcher matcher = p.matcher( input );
		if ( matcher.find() )
		{
			returnValue = matcher.toMatchResult().group( 1 );
		}
		return returnValue;
	}
	
	public static ArrayList<String> stringArrayBetweenNode( String node, String input )
	{
		ArrayList<String> returnValue = new ArrayList<String>();
		// The lazy (.*?) stops at the nearest closing tag, so each occurrence comes back
		// separately: "<a>x</a><a>y</a>" gives ["x", "y"]. With no match the list is empty.
		Pattern p = Pattern.compile( "<" + node + ">(.*?)</" + node + ">", Pattern.COMMENTS | Pattern.DOTALL );
		Matcher matcher = p.matcher( input );
		while ( matcher.find() )
		{
			returnValue.add( matcher.group( 1 ) );
		}
		return returnValue;
	}
}
