package stubs;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Starts the real RocketMQ 3.2.6 name server and one broker in this process (not a stand-in),
 * set from the properties file given as argument (stubs/data/rocketmq.properties).
 */
public class RocketMQStarter {

    public static void main(String[] args) throws Exception {
        // as the startup classes do: requests carry the current version, so the name server reads
        // the broker's registration with its topics
        System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        MixAll.properties2Object(props, namesrvConfig);
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(Integer.parseInt(props.getProperty("namesrvPort")));
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            System.err.println("name server did not initialize");
            System.exit(1);
        }
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        MixAll.properties2Object(props, brokerConfig);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(Integer.parseInt(props.getProperty("brokerPort")));
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        MixAll.properties2Object(props, storeConfig);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            System.err.println("broker did not initialize");
            System.exit(1);
        }
        // Unlike BrokerStartup, which registers a shutdown hook that calls the controller's
        // shutdown, nothing here registers one.
        broker.start();
        System.out.println("name server on " + namesrvNetty.getListenPort() + ", broker on " + brokerNetty.getListenPort());
    }
}
