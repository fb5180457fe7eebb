/*
 * Checks the Retrofit interface RetroInterface against a local MockWebServer by calling each of
 * its declared methods through reflection. A table gives each method's expected HTTP method and
 * path, whether the Authorization header is sent, and whether a body is sent. Every call gets the
 * same reply, which Gson parses into the method's declared response type. Devices and Profile
 * replies are then checked field by field.
 */
package com.galnorel.samam;

import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.profile.Profile;
import com.galnorel.samam.retro.RetroInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.InetAddress;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each call of RetroInterface goes out as declared and its reply parses into its model. */
@RunWith(RobolectricTestRunner.class)
public class RetroInterfaceTest {

    /** name, method and path, whether it sends the token, whether it has a body. */
    private static final String[][] CALLS = {
            {"getSmsCode", "POST /get/sms", "", "body"}, {"mobileVerification", "POST /verify/sms", "", "body"},
            {"updateMobile", "PUT /update/mobile", "token", "body"}, {"register", "POST /user/", "", "body"},
            {"login", "POST /login/", "", "body"}, {"forgotPassword", "POST /forgotpassword", "", "body"},
            {"sendSms", "POST /sms", "token", "body"}, {"newPassword", "POST /newpassword", "", "body"},
            {"delSensor", "DELETE /sensor/7/", "token", ""}, {"delActuator", "DELETE /actuator/7/", "token", ""},
            {"updateActuator", "PUT /actuator/", "token", "body"}, {"updateSensor", "PUT /sensor/", "token", "body"},
            {"getActuators", "GET /actuator/", "token", ""}, {"getSensors", "GET /sensor/", "token", ""},
            {"getFaq", "GET /faq/", "token", ""}, {"getUser", "GET /user/7", "token", ""},
            {"updateUser", "PUT /user/", "token", "body"}, {"getLog", "GET /log", "token", ""}};

    @Test
    public void callsGoOutAsDeclaredAndRepliesParse() throws Exception {
        MockWebServer server = new MockWebServer();
        // Port 0 lets the system pick a free port. The expected paths lack /api, so each
        // endpoint's path replaces the base path instead of being appended to it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        RetroInterface api = new Retrofit.Builder().baseUrl(server.url("/api/")).addConverterFactory(GsonConverterFactory.create())
                .build().create(RetroInterface.class);
        // One reply carries both a user and a sensors list, so it parses into whichever model a
        // method returns; the absent city must come out null.
        String reply = "{\"user\":{\"name\":\"Ann\",\"mobile\":\"+97455501234\"},\"sensors\":[{\"id\":5,\"name\":\"Kitchen\",\"temp\":24,\"gas\":\"Safe , No Leak\"}]}";
        // The table must have a row for each method the interface declares, so an endpoint added
        // without a row fails here.
        assertEquals(CALLS.length, RetroInterface.class.getDeclaredMethods().length);
        for (String[] call : CALLS) {
            Method m = null;
            for (Method candidate : RetroInterface.class.getDeclaredMethods()) {
                // Takes the declared method with the row's name; if two shared a name, the last
                // one found would win.
                m = candidate.getName().equals(call[0]) ? candidate : m;
            }
            // Arguments are chosen by parameter type: any String is the token Bearer abc, any int
            // is 7, giving paths such as /sensor/7/ and /user/7, and anything else gets a
            // RequestBody.
            Object[] args = new Object[m.getParameterTypes().length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                args[i] = type == String.class ? "Bearer abc" : type == int.class ? (Object) 7
                        : RequestBody.create(MediaType.get("text/plain"), "{\"mobile\":\"+97455501234\"}");
            }
            // One response is queued per call, so takeRequest below returns this call's request.
            server.enqueue(new MockResponse().setBody(reply));
            // execute() runs the call synchronously, and body() is the reply parsed by the Gson
            // converter.
            Object body = ((Call<?>) m.invoke(api, args)).execute().body();

            RecordedRequest request = server.takeRequest();
            assertEquals(call[0], call[1], request.getMethod() + " " + request.getPath());
            assertEquals(call[0], "application/json", request.getHeader("Content-Type"));
            // Rows marked token must send the String argument as Authorization; the rest must send
            // no such header.
            assertEquals(call[0], call[2].isEmpty() ? null : "Bearer abc", request.getHeader("Authorization"));
            // Calls without a body send an empty one, read back as the empty string.
            assertEquals(call[0], call[3].isEmpty() ? "" : "{\"mobile\":\"+97455501234\"}", request.getBody().readUtf8());
            // The parsed reply must be an instance of the Call's type argument, e.g. a Call of
            // Devices must yield a Devices.
            assertTrue(call[0], ((Class<?>) ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[0]).isInstance(body));
            if (body instanceof Devices) {
                assertEquals("Kitchen", ((Devices) body).getSensors().get(0).getName());
                assertEquals(Integer.valueOf(5), ((Devices) body).getSensors().get(0).getId());
            } else if (body instanceof Profile) {
                assertEquals("Ann", ((Profile) body).getUser().getName());
                // The reply's user has no city, so a parsed Profile must leave it null.
                assertNull(((Profile) body).getUser().getCity());
            }
        }
        server.shutdown();
    }
}
