/*
 * Converts service-registry ServiceInfo messages into ServiceNode models. The list method calls
 * the single-node method for each entry. That method converts the endpoint list, each endpoint
 * through the endpoint method. Each level returns null for null input and otherwise builds a fresh
 * object or list. The service id is converted by the injected AccessBaseMapper, and every node
 * built here gets the fixed value 1 for both created and lastUpdated.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.ProtocolStringList;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProtoServiceNodeMapperImpl implements ProtoServiceNodeMapper {
    @Autowired
    private AccessBaseMapper accessBaseMapper;

    @Override
    public List<ServiceNode> grpcServiceInfoListToServiceNodeList(List<Serviceregistry.ServiceInfo> list) {
        if (list == null) {
            return null;
        } else {
            // The list is sized to the input and filled in input order, so node i of the result
            // comes from entry i.
            List<ServiceNode> list1 = new ArrayList<>(list.size());

            for (Serviceregistry.ServiceInfo serviceInfo : list) {
                list1.add(this.grpcServiceInfoToServiceNode(serviceInfo));
            }

            return list1;
        }
    }

    @Override
    public ServiceNodeImpl grpcServiceInfoToServiceNode(Serviceregistry.ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            return null;
        } else {
            ServiceNodeImpl.Builder serviceNodeImpl = ServiceNodeImpl.builder();
            serviceNodeImpl.endpoints(this.endpointListToEndpointList(serviceInfo.getEndpointsList()));
            // The proto service id goes through AccessBaseMapper and is not copied as it stands.
            serviceNodeImpl.serviceId(accessBaseMapper.serviceIdMap(serviceInfo.getServiceId()));
            serviceNodeImpl.nodeId(serviceInfo.getNodeId());
            serviceNodeImpl.routerId(serviceInfo.getRouterId());
            // The state is stored as the enum constant's name string, for example UNRECOGNIZED for
            // a value this proto version does not know.
            if (serviceInfo.getState() != null) {
                serviceNodeImpl.state(serviceInfo.getState().name());
            }
            serviceNodeImpl.ip(serviceInfo.getIp());
            serviceNodeImpl.availabilityZoneId(serviceInfo.getAvailabilityZoneId());
            // placeholder timestamps
            serviceNodeImpl.created(1L);
            // With both values fixed at 1, nodes from this mapper cannot be ordered or aged by
            // these fields.
            serviceNodeImpl.lastUpdated(1L);

            return serviceNodeImpl.build();
        }
    }

    @Override
    public EndpointImpl grpcServiceRegistryEndpointToServiceNodeEndpoint(Serviceregistry.Endpoint endpoint) {
        if (endpoint == null) {
            return null;
        } else {
            EndpointImpl.Builder endpointImpl = EndpointImpl.builder();
            // Only the legacy paths list feeds the endpoint's paths. It is copied into a new
            // ArrayList, so the endpoint holds its own list and not the message's list.
            ProtocolStringList protocolStringList = endpoint.getLegacyPathsList();
            if (protocolStringList != null) {
                endpointImpl.paths(new ArrayList<>(protocolStringList));
            }

            endpointImpl.port(endpoint.getPort());
            endpointImpl.secure(endpoint.getSecure());

            return endpointImpl.build();
        }
    }

    /**
     * Keeps input order. A null element in the list becomes a null endpoint, because the
     * per-endpoint method returns null for null.
     */
    protected List<ServiceNode.Endpoint> endpointListToEndpointList(List<Serviceregistry.Endpoint> list) {
        if (list == null) {
            return null;
        } else {
            List<ServiceNode.Endpoint> list1 = new ArrayList<>(list.size());

            for (Serviceregistry.Endpoint endpoint : list) {
                list1.add(this.grpcServiceRegistryEndpointToServiceNodeEndpoint(endpoint));
            }

            return list1;
        }
    }
}
