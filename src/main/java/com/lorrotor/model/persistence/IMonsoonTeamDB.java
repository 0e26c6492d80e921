package com.lorrotor.model.persistence;

import java.io.IOException;
import java.io.InputStream;

/**
 * A team's documents on the server.
 */
public interface IMonsoonTeamDB {

	InputStream readDocument(String documentId, boolean latest) throws IOException;
}
