/*
 * Writes every Verse row to an XML document and reads such a document back into the database.
 * exportDB wraps the rows, ordered by verseid, inside db and verses elements: each row becomes a
 * verse element with keyChapter, id, color and baseId attributes and a text child. importDB walks
 * every verse element of that shape and stores each one. Before saving, it deletes any rows with
 * the same keyChapter and verseId, so a re-import replaces rows rather than piling them up.
 */
package com.evbelia.floatingbible.common;

import android.util.Xml;

import com.activeandroid.query.Select;
import com.evbelia.floatingbible.model.Verse;

import java.io.InputStream;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class XmlExporter {

    public static void exportDB(Writer writer) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();


        serializer.setOutput(writer);
        // Declares UTF-8 with standalone set, so the bytes the caller's writer produces must
        // actually be UTF-8 for a later import to read them correctly.
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "db");
        generateVerses(serializer);
        serializer.endTag("", "db");
        serializer.endDocument();


    }

    private static void generateVerses(XmlSerializer serializer) throws Exception {
        // Sorting by verseid fixes the element order, so two exports of the same data match.
        List<Verse> verses = new Select().from(Verse.class).orderBy("verseid").execute();

        serializer.startTag("", "verses");


        for (Verse verse : verses) {
            serializer.startTag("", "verse");
            serializer.attribute("", "keyChapter", verse.keyChapter);
            serializer.attribute("", "id", verse.verseid);
            serializer.attribute("", "color", verse.color);
            // baseId is a number; it is written as text here and read back with Long.valueOf on
            // import.
            serializer.attribute("", "baseId", String.valueOf(verse.baseId));

            serializer.startTag("", "text");
            serializer.text(verse.text);

            serializer.endTag("", "text");
            serializer.endTag("", "verse");
        }


        serializer.endTag("", "verses");

    }

    public static void importDB(InputStream inputStream) throws Exception {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        // Exported files carry no DOCTYPE, so refuse one where the parser supports it
        try {
            domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder builder = domFactory.newDocumentBuilder();

        Document doc = builder.parse(inputStream);
        Element ele = doc.getDocumentElement();

        // Matches verse elements at any depth and in document order, so the db and verses wrappers
        // are never checked.
        NodeList verseNodes = ele.getElementsByTagName("verse");


        for (int i = 0; i < verseNodes.getLength(); i++) {
            Node verseNode = verseNodes.item(i);

            Verse verse = new Verse();
            // A verse missing any of the four attributes makes getNamedItem return null and this
            // line throw, which stops the import after the earlier verses have already been saved.
            verse.keyChapter = verseNode.getAttributes().getNamedItem("keyChapter").getNodeValue();
            verse.verseid = verseNode.getAttributes().getNamedItem("id").getNodeValue();
            verse.color = verseNode.getAttributes().getNamedItem("color").getNodeValue();
            // A non-numeric baseId throws NumberFormatException here.
            verse.baseId = Long.valueOf(verseNode.getAttributes().getNamedItem("baseId").getNodeValue());

            NodeList children = verseNode.getChildNodes();


            for (int j = 0; j < children.getLength(); j++) {
                Node n = children.item(j);
               if(n.getNodeName().equalsIgnoreCase("text")){
                   // An empty text element stores an empty string; if a verse has several text
                   // children, the last one wins.
                   verse.text=n.getFirstChild()!=null ? n.getFirstChild().getNodeValue() : "";
               }

            }

            // The same pair also matches a verse saved earlier from this file, so when a file
            // repeats a pair, its last occurrence is the one kept.
            List<Verse> duplicates = new Select().from(Verse.class).where("keyChapter = ? AND verseId = ? ", verse.keyChapter, verse.verseid).execute();
            if(duplicates.size()>0){
                for (Verse duplicate:duplicates){
                    duplicate.delete();
                }
            }
            verse.save();

        }
    }

}
