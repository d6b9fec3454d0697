/*
 * Empty common base type that lets RDF keep every description variant in one list.
 */
package com.calvifen.xmp;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Description")
@Namespace(prefix = "crs", reference = "http://ns.adobe.com/camera-raw-settings/1.0/")
public class RDFDescription {

}
