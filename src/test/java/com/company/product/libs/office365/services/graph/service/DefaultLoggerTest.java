/*
 * Checks how LoggerInfo and DefaultLogger route messages, using dynamic-proxy loggers that record
 * what they receive. One test makes a real Graph call and inspects what reached the second logger
 * given to LoggerInfo. The other logs an exception and checks that the message and the exception
 * text arrive as separate lines.
 */
package com.company.product.libs.office365.services.graph.service;

import com.company.product.libs.office365.services.TestTenant;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DefaultLoggerTest extends TestTenant {

    /**
     * A logger that keeps "level message" lines.
     */
    private static Logger recorder(List<String> lines) {
        // Records only calls with exactly one String argument, as the method name, a space and the
        // message. Every boolean method, such as isDebugEnabled, answers true so no level is
        // filtered out.
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, args) -> {
            if (args != null && args.length == 1 && args[0] instanceof String) {
                lines.add(method.getName() + " " + args[0]);
            }
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
    }

    private static List<String> dumpLinesOfOneCall(boolean debugMode) throws Throwable {
        List<String> logged = new ArrayList<>();
        List<String> dumped = new ArrayList<>();
        // The first and third loggers write to one list and the second to another, so the returned
        // list holds only what reached the second slot.
        LoggerInfo loggerInfo = new LoggerInfo(recorder(logged), recorder(dumped), recorder(logged), debugMode);
        try (ExchangeGraphService service = new ExchangeGraphService(secretHost(BACKUP_APP, BACKUP_SECRET), loggerInfo)) {
            service.getUserById(ADELE);
        }
        return dumped;
    }

    @Test
    public void graphDebugLinesGoToTheDumpLoggerOnlyInDebugMode() throws Throwable {
        List<String> dumped = dumpLinesOfOneCall(true);
        assertTrue(dumped.contains("info lib-office365-java: Starting to send request, URL https://graph.microsoft.com/v1.0/users/"
                + ADELE + "?%24select=businessPhones%2CdisplayName%2CgivenName%2CjobTitle%2Cmail%2CmobilePhone%2CofficeLocation"
                + "%2CpreferredLanguage%2Csurname%2CuserPrincipalName%2Cid%2CassignedLicenses%2CuserType"));
        // With debug mode off, the same call sends nothing to that logger.
        assertEquals(0, dumpLinesOfOneCall(false).size());
    }

    @Test
    public void errorsAreLoggedWithTheirStackTrace() {
        List<String> logged = new ArrayList<>();
        DefaultLogger logger = new DefaultLogger(recorder(logged), recorder(logged), recorder(logged));
        logger.logError("failed", new IllegalStateException("cause"));
        assertTrue(logged.get(0).startsWith("error lib-office365-java: "));
        assertTrue(logged.get(0).endsWith("failed"));
        // The exception's text arrives as its own line, after the prefixed message.
        assertTrue(logged.get(1).startsWith("error java.lang.IllegalStateException: cause"));
    }
}
