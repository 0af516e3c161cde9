/*
 * Requests under /triton/ are routed by the first path segment, and the query string is parsed
 * with TwitterStandIn.query. The member map is shared by every request, and the synchronized
 * handle method serialises access to it. A member must be created through CreateUpdateMember
 * before VerifyMemberCredentials, RecoverCredentials or LookUpSocialAccount can find it. New
 * member ids are 1000 plus the current member count, so the first sign-up gets 1000 and the second
 * gets 1001. Unknown paths get a plain-text 404.
 */
package com.talvetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the listener rewards service, a sign-in service that can't be reached from here
 * (part of StandInServer, under /triton/). It keeps the members signed up with it: sign-up stores a
 * member, log-in checks the stored password, and an unknown address or a wrong password is answered
 * with SynchError/messageText. Replies are compact XML in the element names the app reads; tokens
 * are not checked.
 */
public final class TritonStandIn implements HttpHandler {

    private static final class Member {
        final String id;
        final String email;
        final String password;
        final String socialId;

        Member(String id, String email, String password, String socialId) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.socialId = socialId;
        }
    }

    /** Members by e-mail address. */
    private final Map<String, Member> _members = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/triton/".length());
        String[] parts = path.split("/");
        Map<String, String> query = TwitterStandIn.query(exchange.getRequestURI().getRawQuery());
        String reply;
        switch (parts[0]) {
            case "GetStationInfo":
                reply = "<StationInfo><siteName>WEEI</siteName><usePointsUrl>false</usePointsUrl>"
                        + "<PointsTitle>WEEI Points</PointsTitle><LoginDomain>127.0.0.1:8765</LoginDomain>"
                        + "<AppProfileName>LOYALTY</AppProfileName></StationInfo>";
                break;
            case "VerifyMemberCredentials": {
                Member member = _members.get(query.get("username"));
                if (member == null) {
                    reply = error("No account uses that e-mail address.");
                } else if (!member.password.equals(query.get("pw"))) {
                    reply = error("The password is wrong.");
                } else {
                    reply = "<Member><memberID>" + member.id + "</memberID><TotalPoints>0</TotalPoints></Member>";
                }
                break;
            }
            case "RecoverCredentials":
                reply = _members.containsKey(query.get("email"))
                        ? "<RecoverCredentialsResult>sent</RecoverCredentialsResult>"
                        : error("No account uses that e-mail address.");
                break;
            case "CreateUpdateMember": {
                String body = new String(TwitterStandIn.readAll(exchange.getRequestBody()), "UTF-8");
                String email = element(body, "Email");
                if (email == null || email.isEmpty() || _members.containsKey(email)) {
                    reply = "<CreateUpdateMemberResult><Status>FAILURE</Status><MemberID>0</MemberID>"
                            + "<Message>That e-mail address is missing or already signed up.</Message>"
                            + "<StatusCode>1</StatusCode></CreateUpdateMemberResult>";
                } else {
                    Member member = new Member(String.valueOf(1000 + _members.size()), email,
                            element(body, "Password"), element(body, "socialID"));
                    _members.put(email, member);
                    reply = "<CreateUpdateMemberResult><Status>SUCCESS</Status><MemberID>" + member.id
                            + "</MemberID><Message></Message><StatusCode>0</StatusCode></CreateUpdateMemberResult>";
                }
                break;
            }
            case "LookUpSocialAccount": {
                String memberId = "";
                for (Member member : _members.values()) {
                    if (member.socialId != null && member.socialId.equals(query.get("socialID"))) memberId = member.id;
                }
                reply = "<LookUpResult><MemberID>" + memberId + "</MemberID></LookUpResult>";
                break;
            }
            case "GetMemberInfo":
                reply = "<MemberInfo><TotalPoints>0</TotalPoints></MemberInfo>";
                break;
            case "GetSFLoginAuthToken":
                reply = "<AuthToken><Status>SUCCESS</Status><Message>127.0.0.1:8765|token-" + parts[2]
                        + "</Message><StatusCode>0</StatusCode></AuthToken>";
                break;
            default:
                StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
                return;
        }
        StandInServer.send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes("UTF-8"));
    }

    private static String error(String message) {
        return "<SynchError><messageText>" + message + "</messageText></SynchError>";
    }

    /** The text of the first element with this local name, with its character entities resolved. */
    private static String element(String xml, String localName) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + localName + ">([^<]*)</").matcher(xml);
        if (!matcher.find()) return null;
        return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
