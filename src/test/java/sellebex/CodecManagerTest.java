package sellebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import sellebex.CodecManager.SelleBexSystem;

/**
 * Runs the program on port 1997 inside the stand-in LAN (stubs/bin/java) and plays the devices
 * itself on port 997 of the same namespace.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CodecManagerTest {
  /** Offsets of the text fields in the 240-byte settings packet; the flags sit at 232 and 236. */
  static final int[] OFFSETS = {0, 19, 120, 181, 198, 215};
  static final String A = "00:11:22:33:44:55";
  static final String B = "00:11:22:33:44:66";
  static final FxRobot robot = new FxRobot();
  /**
   * Shared by every test; the 5-second timeout makes a missing datagram fail receive() with
   * SocketTimeoutException instead of hanging.
   */
  static MulticastSocket devices;
  static DatagramPacket startup;
  /** Exceptions thrown out of the program's event handlers. */
  static final List<Throwable> fxErrors = new ArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    devices = new MulticastSocket(997);
    devices.joinGroup(new InetSocketAddress(InetAddress.getByName("237.5.3.1"), 0),
        NetworkInterface.getByName("eth0"));
    devices.setSoTimeout(5000);
    FxToolkit.registerPrimaryStage();
    FxToolkit.setupApplication(CodecManager.class, "1997");
    // Consumes the datagram the program sends on launch, so later receive() calls read only what
    // the tests themselves provoke.
    startup = receive();
    // Runs on the FX thread, so exceptions escaping the program's handlers are collected here and
    // checked after each test.
    robot.interact(
        () -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e)));
  }

  @AfterEach
  void closeDialogs() throws Exception {
    robot.interact(() -> {
      // Iterates over a copy because closing a stage removes it from Window.getWindows(); only
      // owned stages (dialogs) close, the main window stays.
      for (Window window : new ArrayList<>(Window.getWindows())) {
        if (window instanceof Stage && ((Stage) window).getOwner() != null) {
          ((Stage) window).close();
        }
      }
    });
    // Clears before asserting so an error from one test is not reported again by every later test.
    List<Throwable> errors = new ArrayList<>(fxErrors);
    fxErrors.clear();
    assertEquals(List.of(), errors);
  }

  @Test
  @Order(1)
  void startAndDiscoverListDevices() throws Exception {
    assertEquals(0, startup.getLength());
    // Records, for each table change, whether it happened on the FX thread; two replies must give
    // exactly two changes, both on it.
    List<Boolean> onFxThread = new ArrayList<>();
    ListChangeListener<SelleBexSystem> listener =
        change -> onFxThread.add(Platform.isFxApplicationThread());
    robot.interact(() -> rows().addListener(listener));
    // DHCP true and DHCP DNS false must show as "Enabled" and "Disabled"; the second reply gives
    // only two fields, leaving the rest zero.
    reply(startup.getSocketAddress(), true, false,
        A, "studio-a", "host-a", "10.97.0.21", "255.255.255.0", "10.97.0.254");
    reply(startup.getSocketAddress(), false, true, B, "studio-b");
    waitForRows(2);
    robot.interact(() -> rows().removeListener(listener));
    assertEquals(List.of(true, true), onFxThread);
    SelleBexSystem a = rows().get(0);
    assertEquals(List.of(A, "studio-a", "host-a", "10.97.0.21", "255.255.255.0", "10.97.0.254",
        "Enabled", "Disabled"), List.of(a.getHardwareAddress(), a.getSystemName(),
        a.getHostname(), a.getIpAddress(), a.getNetmask(), a.getGateway(), a.getDhcp(),
        a.getDhcpDns()));
    assertEquals(List.of(B, "Disabled", "Enabled"),
        List.of(rows().get(1).getHardwareAddress(), rows().get(1).getDhcp(),
            rows().get(1).getDhcpDns()));

    // Discover sends another empty datagram and clears the table.
    robot.clickOn("Discover");
    assertEquals(0, receive().getLength());
    assertEquals(0, rows().size());
  }

  @Test
  void badPortArgumentExitsOne() throws Exception {
    // Module path made from the locations of javafx.graphics, javafx.controls and javafx.base, so
    // the child JVM can load JavaFX.
    String modules = Stream.of(Application.class, Button.class, ObservableList.class)
        .map(CodecManagerTest::location).collect(Collectors.joining(File.pathSeparator));
    // Runs the same java binary as a separate process, with stderr merged into stdout so the error
    // message can be read.
    Process process = new ProcessBuilder(ProcessHandle.current().info().command().get(),
        "--module-path", modules, "--add-modules", "javafx.controls",
        "-cp", location(CodecManager.class), "sellebex.CodecManager", "abc")
        .redirectErrorStream(true).start();
    // waitFor returns false if the process is still running after 30 seconds.
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(1, process.exitValue());
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(output.contains("Argument abc must be an integer."), output);
  }

  @Test
  void stopSendsStopToSelectedDevice() throws Exception {
    discover(A);
    // discover(A) names its only row "studio-0".
    robot.clickOn(hasText("studio-0"));
    robot.clickOn("Stop");
    assertCommand(A, receive());
  }

  @Test
  void stopAllSendsStopToEveryDevice() throws Exception {
    robot.clickOn("Stop All");
    assertCommand("FF:FF:FF:FF:FF:FF", receive());
  }

  @Test
  void editOkSendsSettingsAndCancelSendsNothing() throws Exception {
    // discover() with no addresses only clears the table and returns the program's address for the
    // reply below.
    SocketAddress program = discover();
    reply(program, true, false, A, "studio-a", "host-a", "10.97.0.21", "255.255.255.0",
        "10.97.0.254");
    waitForRows(1);
    robot.clickOn(hasText("studio-a"));
    robot.clickOn("Edit");
    robot.clickOn("Cancel");
    assertNothingSent();

    robot.clickOn("Edit");
    // queryAllAs returns a set; copying it lets fields be indexed in lookup order, which must
    // match the order of values.
    List<TextField> fields =
        new ArrayList<>(robot.lookup(".text-field").queryAllAs(TextField.class));
    List<RadioButton> radios =
        new ArrayList<>(robot.lookup(".radio-button").queryAllAs(RadioButton.class));
    // A system name longer than its 100-byte field is cut to it.
    String[] values = {"studio-x".repeat(15), "host-x", "10.97.0.31", "255.255.0.0", "10.97.0.1"};
    robot.interact(() -> {
      for (int i = 0; i < values.length; i++) {
        fields.get(i).setText(values[i]);
      }
    });
    robot.clickOn(radios.get(1)); // Use DHCP: No
    robot.clickOn(radios.get(2)); // Use DHCP for DNS: Yes
    robot.clickOn("OK");

    DatagramPacket sent = receive();
    // The name is 120 bytes ("studio-x" times 15), cut to 100 at offsets 19 to 118, leaving byte
    // 119 zero before the hostname at 120.
    byte[] expected = settings(false, true, A, values[0].substring(0, 100), "host-x",
        "10.97.0.31", "255.255.0.0", "10.97.0.1");
    // Comparing Arrays.toString output shows the differing bytes on failure; copyOf trims to the
    // received length, so the length must also be 240.
    assertEquals(Arrays.toString(expected),
        Arrays.toString(Arrays.copyOf(sent.getData(), sent.getLength())));
  }

  @Test
  void aboutNamesPortAndInterface() throws Exception {
    robot.clickOn("About...");
    String text = robot.lookup((Text t) -> t.getText().contains("port:")).queryText().getText();
    assertTrue(text.contains("port: 1997, interfaces: eth0"), text);
  }

  @Test
  void doubleClickOpensDeviceAddressInBrowser() throws Exception {
    // The test checks the URL written to this file; deleting it first keeps a file from an earlier
    // run from satisfying the wait.
    Path log = Path.of(System.getenv("BROWSER_LOG"));
    Files.deleteIfExists(log);
    SocketAddress program = discover();
    reply(program, false, false, A, "studio-a", "host-a", "10.97.0.21");
    waitForRows(1);
    robot.doubleClickOn(hasText("studio-a"));
    WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.exists(log));
    assertEquals("http://10.97.0.21", Files.readString(log).trim());
  }

  @Test
  void onlySettingsPacketsAddRows() throws Exception {
    SocketAddress program = discover();
    // Lengths 0 and 20 match a discovery request and a command, and 239 and 241 are one off; none
    // may add a row, so only "good" appears.
    for (int length : new int[] {0, 20, 239, 241}) {
      byte[] packet = Arrays.copyOf(settings(false, false, B, "bad"), length);
      devices.send(new DatagramPacket(packet, length, program));
    }
    reply(program, false, false, A, "good");
    waitForRows(1);
    assertEquals("good", rows().get(0).getSystemName());
  }

  @Test
  void replyFromKnownDeviceReplacesItsRowAtTheEnd() throws Exception {
    // Rows start as A ("studio-0"), then B ("studio-1").
    SocketAddress program = discover(A, B);
    reply(program, false, false, A, "renamed");
    // Waits on the last row's name because the row count stays at 2.
    WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS,
        () -> rows().get(rows().size() - 1).getSystemName().equals("renamed"));
    assertEquals(List.of(B, A),
        rows().stream().map(SelleBexSystem::getHardwareAddress).collect(Collectors.toList()));
  }

  @Test
  void stopAndEditWithoutSelectionSendNothing() throws Exception {
    discover(A);
    robot.clickOn("Stop");
    robot.clickOn("Edit");
    assertNothingSent();
    // Only the main window is open, so Edit opened no dialog.
    assertEquals(1, robot.listTargetWindows().size());
  }

  /** Clicks Discover, answers as one device per hardware address and waits for their rows. */
  static SocketAddress discover(String... hardwareAddresses) throws Exception {
    // Discover empties the table first, so waitForRows counts only these replies.
    robot.clickOn("Discover");
    DatagramPacket request = receive();
    assertEquals(0, request.getLength());
    for (int i = 0; i < hardwareAddresses.length; i++) {
      reply(request.getSocketAddress(), false, false, hardwareAddresses[i], "studio-" + i);
    }
    waitForRows(hardwareAddresses.length);
    return request.getSocketAddress();
  }

  /**
   * Each field goes to the offset of the same index; at most six fields, and unset ones stay zero.
   * Text longer than the gap to the next offset runs into that field.
   */
  static byte[] settings(boolean dhcp, boolean dhcpDns, String... fields) {
    byte[] packet = new byte[240];
    for (int i = 0; i < fields.length; i++) {
      byte[] text = fields[i].getBytes(StandardCharsets.UTF_8);
      System.arraycopy(text, 0, packet, OFFSETS[i], text.length);
    }
    packet[232] = (byte) (dhcp ? 1 : 0);
    packet[236] = (byte) (dhcpDns ? 1 : 0);
    return packet;
  }

  static void reply(SocketAddress program, boolean dhcp, boolean dhcpDns, String... fields)
      throws Exception {
    devices.send(new DatagramPacket(settings(dhcp, dhcpDns, fields), 240, program));
  }

  static DatagramPacket receive() throws Exception {
    // 1500 bytes is enough for any packet here; getLength() gives how much actually arrived.
    DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
    devices.receive(packet);
    return packet;
  }

  static void assertNothingSent() throws Exception {
    // A 1-second timeout keeps this check short; finally restores 5 seconds so later receives are
    // not cut short even if the assertion fails.
    devices.setSoTimeout(1000);
    try {
      assertThrows(SocketTimeoutException.class, CodecManagerTest::receive);
    } finally {
      devices.setSoTimeout(5000);
    }
  }

  static void assertCommand(String address, DatagramPacket packet) {
    // Hardware address text zero-padded to 20 bytes; for "FF:FF:FF:FF:FF:FF" that is 17 bytes then
    // three zeros, and byte 19 stays zero.
    byte[] expected = Arrays.copyOf(address.getBytes(StandardCharsets.UTF_8), 20);
    assertEquals(Arrays.toString(expected),
        Arrays.toString(Arrays.copyOf(packet.getData(), packet.getLength())));
  }

  static ObservableList<SelleBexSystem> rows() {
    // The live item list, so callers see rows added after the call.
    TableView<SelleBexSystem> table = robot.lookup(".table-view").queryTableView();
    return table.getItems();
  }

  static void waitForRows(int count) throws Exception {
    WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> rows().size() == count);
    // After the count matches, lets pending FX events finish so later reads and clicks see a
    // settled table.
    WaitForAsyncUtils.waitForFxEvents();
  }

  static String location(Class<?> type) {
    // Path of the jar or class directory the type was loaded from.
    return type.getProtectionDomain().getCodeSource().getLocation().getPath();
  }
}
