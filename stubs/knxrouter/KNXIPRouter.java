/*
 * Stand-in for a KNX IP router, a device that can't be had here. It speaks KNXnet/IP on the
 * address and port it is given: it answers search requests sent to 224.0.23.12 with its own
 * control endpoint, serves tunneling connections (connect, connection state, disconnect), and on a
 * tunnel acknowledges each request, confirms each L_Data.req, keeps the data of each group write
 * for its group address and answers a group read with a group response carrying that data (none
 * for an address never written). It runs in-process (tests, the start) or on its own:
 *   java -cp <classes>:<calimero-core> knxrouter.KNXIPRouter [address [port]]
 */
package knxrouter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tuwien.auto.calimero.DataUnitBuilder;
import tuwien.auto.calimero.IndividualAddress;
import tuwien.auto.calimero.KNXAddress;
import tuwien.auto.calimero.Priority;
import tuwien.auto.calimero.cemi.CEMILData;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectRequest;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectResponse;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectionstateRequest;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectionstateResponse;
import tuwien.auto.calimero.knxnetip.servicetype.DisconnectRequest;
import tuwien.auto.calimero.knxnetip.servicetype.DisconnectResponse;
import tuwien.auto.calimero.knxnetip.servicetype.ErrorCodes;
import tuwien.auto.calimero.knxnetip.servicetype.KNXnetIPHeader;
import tuwien.auto.calimero.knxnetip.servicetype.PacketHelper;
import tuwien.auto.calimero.knxnetip.servicetype.SearchRequest;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;
import tuwien.auto.calimero.knxnetip.servicetype.ServiceAck;
import tuwien.auto.calimero.knxnetip.servicetype.ServiceRequest;
import tuwien.auto.calimero.knxnetip.util.DeviceDIB;
import tuwien.auto.calimero.knxnetip.util.HPAI;
import tuwien.auto.calimero.knxnetip.util.ServiceFamiliesDIB;
import tuwien.auto.calimero.knxnetip.util.TunnelCRD;

public class KNXIPRouter implements Runnable {

    public static final String SEARCH_MULTICAST = "224.0.23.12";
    public static final int DEFAULT_PORT = 3671;

    private static final IndividualAddress ROUTER_ADDRESS = new IndividualAddress(1, 1, 0);

    private final HPAI controlEndpoint;
    private final MulticastSocket socket;
    private final Map<Integer, Tunnel> tunnels = new ConcurrentHashMap<Integer, Tunnel>();
    // the TPDU of the last group write to each group address
    private final Map<KNXAddress, byte[]> groupValues = new ConcurrentHashMap<KNXAddress, byte[]>();
    private int lastChannel;

    private static class Tunnel {
        final int channel;
        final InetSocketAddress dataEndpoint;
        int receiveSequence;
        int sendSequence;

        Tunnel(int channel, InetSocketAddress dataEndpoint) {
            this.channel = channel;
            this.dataEndpoint = dataEndpoint;
        }
    }

    public KNXIPRouter(InetAddress address, int port) throws IOException {
        controlEndpoint = new HPAI(HPAI.IPV4_UDP, new InetSocketAddress(address, port));
        socket = new MulticastSocket(port);
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName(SEARCH_MULTICAST), port),
                NetworkInterface.getByInetAddress(address));
    }

    public static void main(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "10.254.0.1");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        System.out.println("KNX IP router stand-in on " + address.getHostAddress() + ":" + port);
        new KNXIPRouter(address, port).run();
    }

    // serves on a daemon thread until close()
    public KNXIPRouter start() {
        Thread thread = new Thread(this, "KNX IP router stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() {
        socket.close();
    }

    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(packet.getData(), packet.getOffset(), (InetSocketAddress) packet.getSocketAddress());
            } catch (KNXFormatException e) {
                System.err.println("KNX IP router stand-in: bad frame - " + e.getMessage());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("KNX IP router stand-in: " + e.getMessage());
                }
            }
        }
    }

    private void handle(byte[] data, int offset, InetSocketAddress sender) throws KNXFormatException, IOException {
        KNXnetIPHeader header = new KNXnetIPHeader(data, offset);
        int body = offset + header.getStructLength();
        switch (header.getServiceType()) {
            case KNXnetIPHeader.SEARCH_REQ: {
                SearchRequest request = new SearchRequest(data, body);
                DeviceDIB device = new DeviceDIB("KNX IP router stand-in", 0, 0, DeviceDIB.MEDIUM_TP1, ROUTER_ADDRESS,
                        new byte[6], InetAddress.getByName(SEARCH_MULTICAST), new byte[6]);
                ServiceFamiliesDIB services = new ServiceFamiliesDIB(
                        new int[] { ServiceFamiliesDIB.CORE, ServiceFamiliesDIB.TUNNELING }, new int[] { 1, 1 });
                send(PacketHelper.toPacket(new SearchResponse(controlEndpoint, device, services)), endpoint(request.getEndpoint(), sender));
                break;
            }
            // Every connect request is accepted and given the next channel, with no check of the
            // connection type and no limit on open tunnels, whereas a real KNXnet/IP server
            // answers with an error code when it cannot take the connection.
            case KNXnetIPHeader.CONNECT_REQ: {
                ConnectRequest request = new ConnectRequest(data, body);
                int channel;
                synchronized (this) {
                    channel = lastChannel = lastChannel % 255 + 1;
                }
                tunnels.put(channel, new Tunnel(channel, endpoint(request.getDataEndpoint(), sender)));
                send(PacketHelper.toPacket(new ConnectResponse(channel, ErrorCodes.NO_ERROR, controlEndpoint,
                        new TunnelCRD(new IndividualAddress(1, 1, channel)))), endpoint(request.getControlEndpoint(), sender));
                break;
            }
            case KNXnetIPHeader.CONNECTIONSTATE_REQ: {
                ConnectionstateRequest request = new ConnectionstateRequest(data, body);
                int status = tunnels.containsKey(request.getChannelID()) ? ErrorCodes.NO_ERROR : ErrorCodes.CONNECTION_ID;
                send(PacketHelper.toPacket(new ConnectionstateResponse(request.getChannelID(), status)), endpoint(request.getControlEndpoint(), sender));
                break;
            }
            case KNXnetIPHeader.DISCONNECT_REQ: {
                DisconnectRequest request = new DisconnectRequest(data, body);
                tunnels.remove(request.getChannelID());
                send(PacketHelper.toPacket(new DisconnectResponse(request.getChannelID(), ErrorCodes.NO_ERROR)), endpoint(request.getEndpoint(), sender));
                break;
            }
            case KNXnetIPHeader.TUNNELING_REQ:
                tunnelingRequest(PacketHelper.getServiceRequest(header, data, body));
                break;
            default:
                // acknowledgements of the router's own tunneling requests need no answer
                break;
        }
    }

    private void tunnelingRequest(ServiceRequest request) throws KNXFormatException, IOException {
        Tunnel tunnel = tunnels.get(request.getChannelID());
        if (tunnel == null) {
            return;
        }
        send(PacketHelper.toPacket(new ServiceAck(KNXnetIPHeader.TUNNELING_ACK, request.getChannelID(), request.getSequenceNumber(),
                ErrorCodes.NO_ERROR)), tunnel.dataEndpoint);
        // a repeated request is acknowledged again, and carried out once
        if (request.getSequenceNumber() != tunnel.receiveSequence || !(request.getCEMI() instanceof CEMILData)) {
            return;
        }
        tunnel.receiveSequence = (tunnel.receiveSequence + 1) & 0xff;
        CEMILData frame = (CEMILData) request.getCEMI();
        if (frame.getMessageCode() != CEMILData.MC_LDATA_REQ) {
            return;
        }
        // the same frame as a positive L_Data.con
        byte[] confirmation = frame.toByteArray();
        confirmation[0] = (byte) CEMILData.MC_LDATA_CON;
        sendToTunnel(tunnel, new CEMILData(confirmation, 0));

        byte[] tpdu = frame.getPayload();
        int service = DataUnitBuilder.getAPDUService(tpdu);
        // A real router passes group writes and reads on to the KNX bus and leaves the answer to
        // the devices there; this stub has no bus, so it keeps the TPDU of each group write (APDU
        // service 0x80) itself and answers a group read (0x00) with it, setting the service bits
        // to a group response (0x40) and sending it from the router's own address.
        if (service == 0x80) {
            groupValues.put(frame.getDestination(), tpdu);
        } else if (service == 0x00 && groupValues.containsKey(frame.getDestination())) {
            byte[] response = groupValues.get(frame.getDestination()).clone();
            response[1] = (byte) ((response[1] & 0x3f) | 0x40);
            sendToTunnel(tunnel, new CEMILData(CEMILData.MC_LDATA_IND, ROUTER_ADDRESS, frame.getDestination(), response, Priority.LOW));
        }
    }

    private void sendToTunnel(Tunnel tunnel, CEMILData frame) throws IOException {
        int sequence;
        synchronized (tunnel) {
            sequence = tunnel.sendSequence;
            tunnel.sendSequence = (sequence + 1) & 0xff;
        }
        send(PacketHelper.toPacket(new ServiceRequest(KNXnetIPHeader.TUNNELING_REQ, tunnel.channel, sequence, frame)), tunnel.dataEndpoint);
    }

    private void send(byte[] packet, InetSocketAddress to) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length, to));
    }

    // a client behind NAT sends an empty endpoint: answer where the request came from
    private static InetSocketAddress endpoint(HPAI hpai, InetSocketAddress sender) {
        if (hpai.getAddress().isAnyLocalAddress() || hpai.getPort() == 0) {
            return sender;
        }
        return new InetSocketAddress(hpai.getAddress(), hpai.getPort());
    }
}
