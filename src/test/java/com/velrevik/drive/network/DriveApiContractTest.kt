/*
 * Checks the Drive client's contract against a DriveStubServer started fresh for each test. The
 * areas covered are the 401 check, when the server address is read, file URL building, folder
 * access for own and shared items, and public share fetching. start launches the server and points
 * the velrevik.server property at its baseUrl. stop puts back the value the property held before
 * and then stops the server. Every request goes through api(), which wraps DriveApi around a
 * client whose token comes from a lambda.
 */
package com.velrevik.drive.network

import com.velrevik.core.network.ApiException
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.DriveItemDto
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.network.access
import com.velrevik.core.network.fetchShare
import com.velrevik.stubs.DriveStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** The Drive service contract rules, through DriveApi against the in-process stand-in. */
class DriveApiContractTest {
    private lateinit var server: DriveStubServer
    /**
     * A getter, not a stored value, so it reads users[0] of the server started for the current
     * test.
     */
    private val ada get() = server.users[0]
    // Other tests in this JVM may rely on the setting they made; it is put back afterwards.
    private val before: String? = System.getProperty("velrevik.server")

    /**
     * The server must be running before the property is set, because the property takes its
     * baseUrl.
     */
    @Before fun start() {
        server = DriveStubServer().start()
        System.setProperty("velrevik.server", server.baseUrl)
    }

    @After fun stop() {
        // A property that was unset before is cleared rather than set, so later tests in the JVM
        // see it absent again.
        if (before == null) System.clearProperty("velrevik.server") else System.setProperty("velrevik.server", before)
        server.stop()
    }

    /**
     * The token lambda is read when a request goes out, not when the client is built;
     * serverSettingIsReadAtEachRequest changes the token after construction and still succeeds.
     */
    private fun api(token: () -> String?) = DriveApi(HttpClientFactory.create("https://drive.example/api", token))

    @Test fun unknownOrMissingTokenIsUnauthorized() = runBlocking {
        for (token in listOf("not-a-token", null)) {
            try {
                api { token }.list(null)
                // fail throws an AssertionError, which the ApiException catch does not take, so a
                // call that succeeds ends the test.
                fail("expected a 401 for $token")
            } catch (e: ApiException) {
                assertTrue(e.isUnauthorized())
            }
        }
        // Any other failure is not a 401.
        server.failNext("/api/items", 500)
        // If list succeeded, exceptionOrNull gives null and the cast throws, failing the test.
        val e = runCatching { api { ada.token }.list(null) }.exceptionOrNull() as ApiException
        assertEquals(500, e.status)
        assertFalse(e.isUnauthorized())
    }

    @Test fun serverSettingIsReadAtEachRequest() = runBlocking {
        // Made before the setting points anywhere, like DriveSession.api.
        System.clearProperty("velrevik.server")
        // Starts as null, so neither the token nor the server address is known when the client is
        // built.
        var token: String? = null
        val early = api { token }
        System.setProperty("velrevik.server", server.baseUrl)
        token = ada.token
        // Documents sits in the seed root, so finding it shows the request reached this server
        // with the token set after construction.
        assertTrue(early.list(null).any { it.name == "Documents" })
    }

    @Test fun fileUrlFollowsTheSettingAndNeedsAKey() {
        val dto = DriveItemDto(id = 1, name = "a.txt", storage_key = "k1")
        // With no argument, fileUrl uses storage_key; an explicit key replaces it under the same
        // base.
        assertEquals("${server.baseUrl}/files/k1", dto.fileUrl())
        assertEquals("${server.baseUrl}/files/p2", dto.fileUrl("p2"))
        // preview_key is not set in this dto, so the null key gives a null URL rather than a
        // broken one.
        assertNull(dto.fileUrl(dto.preview_key))
        assertNull(dto.copy(storage_key = null).fileUrl())
        System.clearProperty("velrevik.server")
        // With the property cleared, the URL falls back to a fixed default address.
        assertEquals("https://drive.files.example/files/k1", dto.fileUrl())
    }

    @Test fun accessOwnAndSharedFolders() = runBlocking {
        val api = api { ada.token }
        val own = access(api, server.findItem("Documents")!!.id)
        assertFalse(own.isShared)
        assertTrue(own.canEdit)
        // This folder belongs to users[1] and is shared view-only; sharedBy carries the sharer's
        // display name.
        val viewOnly = access(api, server.findItem("Bo's Projects")!!.id)
        assertTrue(viewOnly.isShared)
        assertFalse(viewOnly.canEdit)
        assertEquals(server.users[1].displayName, viewOnly.sharedBy)
        // Access reaches below the shared root, and an edit grant allows editing.
        assertFalse(access(api, server.findItem("Drafts")!!.id).canEdit)
        assertTrue(access(api, server.findItem("Bo's Inbox")!!.id).canEdit)
    }

    @Test fun fetchShareLoadsPublicSharesWithoutTokenAndNullOtherwise() = runBlocking {
        // An unknown share id yields null rather than an exception.
        assertNull(fetchShare("no-such-share", null))
        // A null item id loads the shared root itself.
        val folder = fetchShare(DriveStubServer.PUBLIC_FOLDER_SHARE, null)!!
        assertTrue(folder.item.isFolder)
        assertEquals(listOf("sunset.png"), folder.children.map { it.name })
        // An item outside the shared tree is not served.
        assertNull(fetchShare(DriveStubServer.PUBLIC_FOLDER_SHARE, server.findItem("notes.txt")!!.id))
    }
}
